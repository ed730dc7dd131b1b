Select a walker and press 5: it digs down through soft ground to the floor below.
