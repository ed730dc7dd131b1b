Walkers turn back at a deep drop.
Select a walker and press 1: at the edge it hangs a rope that the others slide down.
