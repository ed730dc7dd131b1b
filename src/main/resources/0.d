Walkers come out of the spawn point and walk on their own.
Let them walk into the trap. The level is complete when none is left.
