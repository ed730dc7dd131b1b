Lead every walker into a trap before the time runs out.
Move the cursor with 2, 4, 6 and 8, or 1, 3, 7 and 9 for the diagonals.
Press 5 or fire near a walker to select it. Press 0 to drop the selection.
With a walker selected, a number key spends one of its items:
#01 rope: hangs a rope from a ledge
#12 bridge: spans a gap
#23 blocker: stops the others
#34 climb: goes up a wall
#45 dig down
#56 dig sideways through a wall
Walk walkers over items to collect more.
Press * to play at double speed.
A soft key opens the pause menu.
The level is complete when no walker is left. It fails when the time runs out.
