The last trap has closed and every walker is gone.
The nightmare is over. Thank you for playing.
