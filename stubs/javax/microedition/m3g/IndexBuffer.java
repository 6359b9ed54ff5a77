// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), which MicroEmulator 2.0.4 lacks:
// the index list of a submesh.
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
}
