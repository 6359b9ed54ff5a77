// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), which MicroEmulator 2.0.4 lacks:
// a scene graph node, used as the type of a rendered scene.
package javax.microedition.m3g;

public abstract class Node extends Object3D {
}
