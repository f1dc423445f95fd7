/* Stand-in for the native libraries AppActivity loads by name but whose code nothing here calls:
 * libfmod.so, libfmodstudio.so (FMOD audio engine) and libamr-codec.so (AMR voice codec). Built empty. */
