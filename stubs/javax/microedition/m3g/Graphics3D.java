// Stand-in for the JSR-184 M3G API (javax.microedition.m3g), which MicroEmulator 2.0.4 lacks:
// the renderer singleton. It keeps the bound target, viewport and camera; rendering draws nothing.
package javax.microedition.m3g;

public class Graphics3D {

	static final int TEXTURE_UNITS = 1;

	private static Graphics3D instance;

	private Object target;
	private int viewportX, viewportY, viewportWidth, viewportHeight;
	private Camera camera;
	private Transform cameraTransform;

	public static synchronized Graphics3D getInstance() {
		if (instance == null) instance = new Graphics3D();
		return instance;
	}

	/**
	 * Binds a target (an lcdui Graphics); binding twice without releasing is an error.
	 */
	public void bindTarget(Object target, boolean depthBuffer, int hints) {
		if (target == null) throw new NullPointerException();
		if (this.target != null) throw new IllegalStateException();
		this.target = target;
	}

	public void releaseTarget() {
		this.target = null;
	}

	public void setViewport(int x, int y, int width, int height) {
		this.viewportX = x;
		this.viewportY = y;
		this.viewportWidth = width;
		this.viewportHeight = height;
	}

	public void setCamera(Camera camera, Transform transform) {
		this.camera = camera;
		this.cameraTransform = transform;
	}

	/**
	 * Renders a node; draws nothing.
	 */
	public void render(Node node, Transform transform) {
		if (node == null) throw new NullPointerException();
		if (target == null) throw new IllegalStateException();
	}

	/**
	 * Renders a submesh; draws nothing.
	 */
	public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform, int scope) {
		if (vertices == null || triangles == null || appearance == null) throw new NullPointerException();
		if (target == null) throw new IllegalStateException();
	}
}
