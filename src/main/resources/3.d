Select a walker and press 3: it stops and becomes a blocker that turns the others back.
