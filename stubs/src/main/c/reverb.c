/* Stand-in for libreverb (see README). */
