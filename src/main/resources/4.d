A wall turns the walkers back.
Select a walker and press 4: at the next wall it climbs up.
Press 6 instead and it digs through the wall.
