/* Stand-in: an empty library, so that VideoFrame.loadLibrary() loads its whole chain. */
