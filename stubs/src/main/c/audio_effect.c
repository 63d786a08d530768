/* Stand-in for libaudio_effect (see README). */
