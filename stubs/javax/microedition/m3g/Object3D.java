// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), which MicroEmulator 2.0.4 lacks:
// base class of the scene objects; nothing of it is called.
package javax.microedition.m3g;

public abstract class Object3D {
}
