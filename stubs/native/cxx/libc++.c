/*
 * Stand-in for the C++ runtime library (libc++.so) that com.esri.runtime.ArcGISRuntime loads
 * before the engine library on Linux. The engine stand-in is plain C and needs nothing from it.
 */
