// Stand-in for the maker's scanning-native-lib, which sp.java loads first: the work is all in
// scanning_jni.cpp, so this library only has to exist.
extern "C" int scanning_native_lib_version() { return 1; }
