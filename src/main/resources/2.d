A gap of two cells stops the walkers.
Select a walker and press 2: at the edge it builds a bridge over the gap.
