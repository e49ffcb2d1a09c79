/*
 * Runs a JBox2D world for a claw-machine scene on an Android canvas and draws it. create builds
 * the world, its walls, paints and the shared image cache and has to run first; addClaw has to run
 * before update, which steers the claw arm toward the last touch point or holds it still, steps
 * the world and advances catch effects. draw composes the prebuilt background, instructions, catch
 * effects, all bodies and the timer, picking a bitmap for each body from its user-data string.
 * update and draw lock on the same object, and world and canvas coordinates meet only through b2c
 * and c2b, which scale by canvasScale pixels per meter and flip the y axis.
 */
package ar.com.syvalix.teddybearmachine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import org.jbox2d.collision.AABB;
import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.collision.shapes.Shape;
import org.jbox2d.collision.shapes.ShapeType;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.Fixture;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;
import org.jbox2d.dynamics.joints.Joint;
import org.jbox2d.dynamics.joints.PrismaticJoint;
import org.jbox2d.dynamics.joints.PrismaticJointDef;
import org.jbox2d.dynamics.joints.RevoluteJoint;
import org.jbox2d.dynamics.joints.RevoluteJointDef;

public class PhysicsWorld {
	public World world;

	public float targetFPS = 25;
	/**
	 * Set once from the starting targetFPS (25 gives 0.04 s); changing targetFPS later does not
	 * update it, and update steps with its own timeStep argument instead.
	 */
	public float timeStep = 1.0f / targetFPS;
	public int velocityIterations = 6;
	public int positionIterations = 3;
	
	/**
	 * Pixels per world meter; create replaces the 35 with screenWidth / 10, so a 480-pixel-wide
	 * screen gives 48.
	 */
	float canvasScale = 35;
	float screenDensity;
	
	int lastBackgroundImageUsed = -1;
	
	Context mContext;

	private float screenWidth, screenHeight;

	private AABB worldAABB;
	Vec2 touchPoint = new Vec2();
	/**
	 * World-space touch target; non-null means the claw is being steered. It is the same object as
	 * boxPoint, returned by c2b(Vec2), so any later c2b(Vec2) call changes it as well.
	 */
	Vec2 touchPointBox2d;
	/**
	 * Scratch results handed back by b2c(Vec2) and c2b(Vec2); callers read them before the next
	 * conversion call overwrites them.
	 */
	Vec2 canvasPoint = new Vec2();
	Vec2 boxPoint = new Vec2();
	
	Paint paint, linePaint, blackPaint, grayPaint, clawArmPaint, backgroundLightPaint;
	private Paint instructionsPaint = new Paint(), instructionsPaintWhite = new Paint();
	Bitmap controlsBitmap, backgroundBitmap;
	RadialGradient gradient;

	Matrix matrix, clawArmMatrix;
	Path path;

	float bigTimeSize, smallTimeSize;

	public Paint timeFillPaint = new Paint(), timeBorderPaint = new Paint();

	// Image cache.
    HashMap<String, Bitmap> cachedImages;
	Integer hashMapIndex;

	// ClawObjects
	Body clawArm, clawLeft, clawRight, clawFixedAnchor, clawHorizontalAxis;
	BitmapDrawable clawArmBitmap;

	/**
	 * Joints built in addClaw: each half hinges on the arm, and clawBothJoint links the two halves
	 * and carries the motor that switchClawMovement reverses.
	 */
	RevoluteJoint clawLeftJoint, clawRightJoint, clawBothJoint;
	PrismaticJoint clawHorizontalJoint, clawVerticalJoint;

	// Modify preferences.
	boolean showBackground, antiAlias, showMachineControls;
		
	/**
	 * Order matters here: canvasScale is set before createWalls and the claw shader use b2c and
	 * c2b, and all paints exist before loadPreferences sets their anti-aliasing. Gravity is 6
	 * units downward in world space, where y grows upward.
	 */
	public void create(Context context, double width, double height, float density) {
		screenDensity = density;
		
		mContext = context;

		this.screenWidth = (float)width;
		this.screenHeight = (float)height;

		worldAABB = new AABB();
		worldAABB.lowerBound.set(new Vec2(-3, -3));
		worldAABB.upperBound.set(new Vec2(30, 30));

		// Define the gravity vector
		Vec2 gravity = new Vec2(0.0f, -6.0f);

		// Construct a Box2d world object - the world will be simulated using
		// this object
		world = new World(gravity);
		// With sleeping off, no body is put to sleep when it comes to rest.
		world.setAllowSleep(false);

		// Ten world units span the width of the display
		canvasScale = screenWidth / 10;
		
		// Construct the boundaries of the world
		createWalls();

		clawArmPaint = new Paint();
		Bitmap clawArmBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.claw_arm);
		BitmapShader clawArmBitmapShader = new BitmapShader(clawArmBitmap, Shader.TileMode.MIRROR, Shader.TileMode.REPEAT);
		clawArmPaint.setShader(clawArmBitmapShader);

		// The shader's horizontal scale is b2c(0.3) / 30; with canvasScale 48 that is 14.4 / 30 =
		// 0.48. drawBodyBitmap rebuilds this matrix on every frame for the arm.
		clawArmMatrix = new Matrix();
		// The claw arm is 0.3 meters wide.
		clawArmMatrix.postScale(b2c(0.3f) / 30, 1f);
		clawArmPaint.getShader().setLocalMatrix(clawArmMatrix);
		
		linePaint = new Paint();
		linePaint.setColor(0x44000000);
		linePaint.setStyle(Paint.Style.STROKE);
		// The stroke grows with screen height but is capped at 4 pixels: an 800-pixel-high screen
		// gives min(4, 3.33) = 3.33. Dashes are 13 pixels on and 11 off.
		linePaint.setStrokeWidth(Math.min(4, 2 * screenHeight / 480));
		linePaint.setPathEffect(new DashPathEffect(new float[] { 13, 11 }, 0));

		paint = new Paint();
		paint.setDither(false);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xff557355);
		
		blackPaint = new Paint();
		blackPaint.setColor(0xff222222);
		blackPaint.setAntiAlias(false);
		
		grayPaint = new Paint();
		grayPaint.setColor(0xff999999);
		grayPaint.setAntiAlias(false);

		// Instructions
		float instructionsFontSize = (float)Math.min(21 * density, Math.floor(screenWidth * 0.047f));
		// If the font asset can't be loaded, the exception is ignored and all four paints keep the
		// default typeface.
		try {
			Typeface grobold = Typeface.createFromAsset(mContext.getAssets(), "grobold.ttf");
			instructionsPaint.setTypeface(grobold);
			instructionsPaintWhite.setTypeface(grobold);
			timeFillPaint.setTypeface(grobold);
			timeBorderPaint.setTypeface(grobold);
		} catch (Exception e) {
		}
		// The size is the smaller of 21 dp and 4.7% of the width, floored: 480 pixels wide at
		// density 1.5 gives min(31.5, 22) = 22.
		instructionsPaint.setTextSize(instructionsFontSize);
		instructionsPaint.setTextAlign(Paint.Align.CENTER);
		instructionsPaint.setColor(0xffffdd66);

		instructionsPaintWhite.setTextSize(instructionsFontSize);
		instructionsPaintWhite.setTextAlign(Paint.Align.CENTER);
		instructionsPaintWhite.setColor(0xcc663300);
		// Stroke-only brown outline 3 dp wide; draw paints it under instructionsPaint so the text
		// gets a border.
		instructionsPaintWhite.setStyle(Paint.Style.STROKE);
		instructionsPaintWhite.setStrokeWidth(3 * screenDensity);

		// Sizes for time indicator.
		smallTimeSize = (float)(screenWidth * 0.07);
		// Timer text is 7% of the width, and 1.2 times that during its last ten seconds: 480
		// pixels wide gives 33.6 and 40.32.
		bigTimeSize = smallTimeSize * 1.2f;
		
		timeFillPaint.setTextSize(smallTimeSize);
		timeFillPaint.setTextAlign(Paint.Align.CENTER);
		timeFillPaint.setColor(Color.WHITE);

		timeBorderPaint.setTextSize(smallTimeSize);
		timeBorderPaint.setTextAlign(Paint.Align.CENTER);
		timeBorderPaint.setColor(Color.BLACK);
		timeBorderPaint.setStyle(Paint.Style.STROKE);
		timeBorderPaint.setStrokeWidth(3 * screenDensity);

		matrix = new Matrix();
		path = new Path();

		System.gc();
		
		backgroundLightPaint = new Paint();
		// White at the top centre, fading to translucent white at 0.6 of the height;
		// createBackgroundImage lays it over the whole background.
		RadialGradient lightGradient = new RadialGradient(screenWidth / 2, 0, screenHeight * 0.6f, new int[] {0xffffffff, 0x33ffffff }, null, Shader.TileMode.CLAMP);
		backgroundLightPaint.setShader(lightGradient);
		backgroundLightPaint.setAntiAlias(false);

		controlsBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.controls);
		
		// Runs only after every paint it touches has been created.
		loadPreferences();

		// Retrieve cached images.
		FrameworkApplication frameworkApplication = (FrameworkApplication) mContext.getApplicationContext();
		// The cache lives in the application-wide globals map, so bitmaps decoded by an earlier
		// PhysicsWorld are reused here and those decoded here outlive this object.
		if (frameworkApplication.globals.containsKey("cachedImages")) {
			cachedImages = (HashMap<String, Bitmap>) frameworkApplication.globals.get("cachedImages");
		} else {
			cachedImages = new HashMap<String, Bitmap>();
			frameworkApplication.globals.put("cachedImages", cachedImages);
		}
	}
	
	/**
	 * Reads three display switches, each defaulting to true when unset, and applies anti-aliasing
	 * to the paints; calling it again after the settings change re-applies them.
	 */
	public void loadPreferences() {
		SharedPreferences settings = mContext.getSharedPreferences(FrameworkVariables.PREFS_FILE, Context.MODE_PRIVATE);
		showBackground = settings.getBoolean("showBackground", true);
		antiAlias = settings.getBoolean("antiAlias", true);
		showMachineControls = settings.getBoolean("showMachineControls", true);

		clawArmPaint.setAntiAlias(antiAlias);
		paint.setAntiAlias(antiAlias);
		instructionsPaint.setAntiAlias(antiAlias);
		instructionsPaintWhite.setAntiAlias(antiAlias);
		timeFillPaint.setAntiAlias(antiAlias);
		timeBorderPaint.setAntiAlias(antiAlias);
	}
	
	/**
	 * Builds three static boxes; createPolygon takes half-extents. The floor is centred on the
	 * bottom screen edge with a half-height of 52 dp, so its top sits 52 dp above the bottom. Each
	 * side wall is 2 m wide and centred 1 m outside the 12 dp frame inset, so its inner face lies
	 * on that inset, and it spans the full screen height. Their user-data names match no drawing
	 * branch, so the walls are never drawn.
	 */
	public void createWalls() {
		// Bottom
		createPolygon(c2b(new Vec2(screenWidth / 2, screenHeight)), c2b(screenWidth / 2), c2b(52*screenDensity), 1, BodyType.STATIC).setUserData("floor");
		
		// Left
		createPolygon(new Vec2(c2b(12*screenDensity) - 1, c2b(screenHeight / 2)), 1, c2b(screenHeight / 2), 1, BodyType.STATIC).setUserData("leftWall");
		
		// Right
		createPolygon(new Vec2(c2b(screenWidth - 12*screenDensity) + 1, c2b(screenHeight / 2)), 1, c2b(screenHeight / 2), 1, BodyType.STATIC).setUserData("rightWall");
	}

	
	/**
	 * Decodes a resource into the cache under the given name; a failed decode, including running
	 * out of memory, simply leaves no entry.
	 */
	public void addImageToCache(String imageName, int imageResource) {
		try {
			cachedImages.put(imageName, BitmapFactory.decodeResource(mContext.getResources(), imageResource));
		} catch (Exception e) {
			
		} catch (OutOfMemoryError e) { 
			// Unable to add image, not enough memory.
		}
	}

	/**
	 * Builds one full-screen RGB_565 bitmap holding the picture, machine back, light overlay,
	 * dashed line and gold border, so draw can blit it in a single call. The bitmap and the index
	 * it was built for are kept in the application globals; a later request for the same index
	 * reuses them instead of redrawing.
	 */
	public void createBackgroundImage(int currentLevel) {
		boolean createBackgroundBitmap = true;
		// Ten levels share a background and six backgrounds cycle: level 23 gives floor(2.3) % 6 =
		// 2, and level 65 gives 6 % 6 = 0.
		int backgroundImage = (int)(Math.floor(currentLevel / 10.0f) % 6);
		
		FrameworkApplication frameworkApplication = (FrameworkApplication) mContext.getApplicationContext();
		if (frameworkApplication.globals.containsKey("lastBackgroundImageUsed")) {
			if ((Integer)frameworkApplication.globals.get("lastBackgroundImageUsed") == backgroundImage) {
				createBackgroundBitmap = false;
				backgroundBitmap = (Bitmap)frameworkApplication.globals.get("backgroundBitmap");
				
				if (frameworkApplication.globals.containsKey("machineBorderDrawable"))
					machineBorderDrawable = (NinePatchDrawable)frameworkApplication.globals.get("machineBorderDrawable");				
			}
		} else {
			createBackgroundBitmap = true;
		}
		
		if (createBackgroundBitmap) {
			backgroundBitmap = Bitmap.createBitmap((int)screenWidth, (int)screenHeight, Bitmap.Config.RGB_565);
			frameworkApplication.globals.put("lastBackgroundImageUsed", backgroundImage);
					
			Canvas backgroundBitmapCanvas = new Canvas();
			backgroundBitmapCanvas.setBitmap(backgroundBitmap);

			Bitmap backgroundImageBitmap;
			
			String backgroundImageResourceName = ("background" + backgroundImage);
			int resID = mContext.getResources().getIdentifier(backgroundImageResourceName, "drawable", mContext.getPackageName());
			// The drawable is looked up by name, for example background2; a missing or undecodable
			// image gives null, and the plain gray fill below is used instead.
			backgroundImageBitmap = decodeResourceTrialAndError(mContext.getResources(), resID);

			if (backgroundImageBitmap == null) {
				backgroundBitmapCanvas.drawColor(0xffbbbbbb);
			} else {
				// Scale the image to fit inside the machine frame.
				matrix.reset();
				// Stretches the picture into the area inside the frame, which is 12 dp in from
				// each side and the top and 50 dp from the bottom; this is where the 24 dp and 62
				// dp being subtracted come from.
				matrix.postScale((screenWidth - 12 * 2 * screenDensity) / backgroundImageBitmap.getWidth(), (screenHeight - 62 * screenDensity) / backgroundImageBitmap.getHeight());
				matrix.postTranslate(12 * screenDensity, 12 * screenDensity);
				backgroundBitmapCanvas.drawBitmap(backgroundImageBitmap, matrix, null);
			}
			System.gc();
			
			// The machine back nine-patch covers the same inset area and is dropped right after it
			// is drawn.
			machineBackDrawable = (NinePatchDrawable)mContext.getResources().getDrawable(R.drawable.machine_back);
			machineBackDrawable.setBounds((int)(12 * screenDensity), (int)(12 * screenDensity), (int)(screenWidth - 12 * screenDensity), (int)(screenHeight - 50 * screenDensity));
			machineBackDrawable.draw(backgroundBitmapCanvas);
			machineBackDrawable = null;
			System.gc();
			
			// The light overlay and a dashed line at 30% of the height go over the picture,
			// matching what draw shows when the background is turned off.
			backgroundBitmapCanvas.drawRect(0, 0, screenWidth, screenHeight, backgroundLightPaint);
			backgroundBitmapCanvas.drawLine(0, screenHeight * 0.3f, screenWidth, screenHeight * 0.3f, linePaint);

			// The border is first drawn into a separate ARGB_8888 bitmap and then composited onto
			// the background.
			Bitmap machineBorderBitmap = Bitmap.createBitmap((int)screenWidth, (int)screenHeight, Bitmap.Config.ARGB_8888);
			Canvas machineBorderCanvas = new Canvas();
			machineBorderCanvas.setBitmap(machineBorderBitmap);
			
			// The border drawable is created once with full-screen bounds and kept in globals;
			// draw also paints it directly when the background is hidden.
			if (frameworkApplication.globals.containsKey("machineBorderDrawable")) {
				machineBorderDrawable = (NinePatchDrawable)frameworkApplication.globals.get("machineBorderDrawable");
			} else {
				machineBorderDrawable = (NinePatchDrawable)mContext.getResources().getDrawable(R.drawable.machine_border_gold);
				machineBorderDrawable.setBounds(0, 0, (int)screenWidth, (int)screenHeight);
				frameworkApplication.globals.put("machineBorderDrawable", machineBorderDrawable);
			}
			machineBorderDrawable.draw(machineBorderCanvas);
			
			backgroundBitmapCanvas.drawBitmap(machineBorderBitmap, 0, 0, null);
			
			System.gc();
			// Save to global state
			frameworkApplication.globals.put("backgroundBitmap", backgroundBitmap);
		}
	}

	/**
	 * Drops a ball at a random angle and spin. The type string sets the radius: tennisball 0.29,
	 * volleyball 0.57, soccerball 0.68 and basketball 0.76; any other string leaves the shape's
	 * default radius but is still stored as user data.
	 */
	public void addBall(String ballType) {
		BodyDef bd = new BodyDef();
		bd.angle = (float) ((Math.random() * Math.PI * 2));
		// x is random within the middle 80% of the width; y is 50 to 50 + half the screen height
		// in pixels, converted to meters and then raised by 0.76, the largest radius used below.
		bd.position.set(c2b((float)((Math.random() * (screenWidth * 0.8)) + (screenWidth * 0.1))), c2b((float)(50 + Math.random() * (screenHeight * 0.5f)) + 0.76f));
		Body ball = world.createBody(bd);

		CircleShape sd = new CircleShape();

		if (ballType.equals("tennisball"))
			sd.setRadius(0.29f);
		else if (ballType.equals("volleyball"))
			sd.setRadius(0.57f);
		else if(ballType.equals("soccerball"))
			sd.setRadius(0.68f);
		else if(ballType.equals("basketball"))
			sd.setRadius(0.76f);
		// drawBodyBitmap matches this user-data string to pick the ball image.
		ball.setUserData(ballType);

		FixtureDef fd = new FixtureDef();
		fd.shape = sd;
		fd.friction = 0.4f;
		fd.restitution = 0.7f;
		fd.density = 0.1f;

		ball.setType(BodyType.DYNAMIC);
		ball.createFixture(fd);
		// Starting spin is uniform in [-2.5, 2.5) rad/s.
		ball.setAngularVelocity((float)(Math.random() * 5 - 2.5));
	}

	/**
	 * Uses the same spawn rule as addBall, but creates a square whose half-side is random in [0.3,
	 * 0.5).
	 */
	public void addRubik() {
		BodyDef bd = new BodyDef();
		bd.angle = (float) ((Math.random() * Math.PI * 2));
		bd.position.set(c2b((float)((Math.random() * (screenWidth * 0.8)) + (screenWidth * 0.1))), c2b((float)(50 + Math.random() * (screenHeight * 0.5f)) + 0.76f));
		Body body = world.createBody(bd);

		PolygonShape sd = new PolygonShape();

		float size = (float)(0.3f + (Math.random() * 0.2f));		
		sd.setAsBox(size, size);
		
		body.setUserData("rubik");

		FixtureDef fd = new FixtureDef();
		fd.shape = sd;
		fd.friction = 0.4f;
		fd.restitution = 0.7f;
		fd.density = 0.1f;
		// The half-side is stored as fixture user data; drawBodyBitmap parses it back and draws
		// the image at twice that, the full side.
		fd.userData = String.valueOf(size);

		body.setType(BodyType.DYNAMIC);
		body.createFixture(fd);
		body.setAngularVelocity((float)(Math.random() * 5 - 2.5));
	}
	
	/**
	 * Builds a bear from six circles on one body, with every radius and offset scaled by size and
	 * lighter ears (density 0.03). Only the first fixture carries user data, and drawBodyBitmap
	 * draws the bear image only for that fixture, so the picture appears once per body and not
	 * once per circle.
	 */
	public void addBear(float xPosition, float yPosition, float size) {
		BodyDef bd = new BodyDef();
		
		bd.position.set(xPosition, yPosition);
		bd.angle = (float) ((Math.random() * Math.PI * 2));

		Body body = world.createBody(bd);
		body.setType(BodyType.DYNAMIC);
		body.setUserData("bear");

		// Circle 1 Center (face)
		CircleShape sd = new CircleShape();

		sd.m_radius = size;
		sd.m_p.set(new Vec2(0f,  -0.34f * size));
		FixtureDef fd = new FixtureDef();
		fd.shape = sd;
		fd.friction = 0.8f;
		fd.restitution = 0.3f;
		fd.density = 0.05f;
		fd.userData = "center";

		body.createFixture(fd);

		// Circle 2 Center (body)
		sd = new CircleShape();

		sd.m_radius = 0.875f * size;
		sd.m_p.set(new Vec2(0f, 0.5f * size));

		fd = new FixtureDef();
		fd.shape = sd;
		fd.friction = 0.8f;
		fd.restitution = 0.3f;
		fd.density = 0.05f;

		body.createFixture(fd);

		// Circle 3 Ear 1
		sd = new CircleShape();

		sd.m_radius = 0.36f * size;
		sd.m_p.set(new Vec2(-0.7f * size, 1.07f * size));

		fd = new FixtureDef();
		fd.shape = sd;
		fd.friction = 0.8f;
		fd.restitution = 0.3f;
		fd.density = 0.03f;

		body.createFixture(fd);

		// Circle 4 Ear 2
		sd = new CircleShape();

		sd.m_radius = 0.36f * size;
		sd.m_p.set(new Vec2(0.73f * size, 1.01f * size));

		fd = new FixtureDef();
		fd.shape = sd;
		fd.friction = 0.8f;
		fd.restitution = 0.3f;
		fd.density = 0.03f;

		body.createFixture(fd);

		// Circle 5 Foot 1
		sd = new CircleShape();

		sd.m_radius = 0.6f * size;
		sd.m_p.set(new Vec2(-0.9f * size, -0.81f * size));

		fd = new FixtureDef();
		fd.shape = sd;
		fd.friction = 0.8f;
		fd.restitution = 0.3f;
		fd.density = 0.05f;

		body.createFixture(fd);

		// Circle 6 Foot 2
		sd = new CircleShape();

		sd.m_radius = 0.6f * size;
		sd.m_p.set(new Vec2(0.9f * size, -0.81f * size));

		fd = new FixtureDef();
		fd.shape = sd;
		fd.friction = 0.8f;
		fd.restitution = 0.3f;
		fd.density = 0.05f;

		body.createFixture(fd);

		body.setAngularVelocity((float)(Math.random() * 5 - 2.5));
	}

	/**
	 * Follows the addBear pattern with three circles, a face and two ears; the starting angle is
	 * random in [0, 7) radians.
	 */
	public void addClock(float xPosition, float yPosition, float size) {
		BodyDef bd = new BodyDef();

		bd.position.set(xPosition, yPosition);
		bd.angle = (float)Math.random() * 7;

		Body body = world.createBody(bd);
		body.setType(BodyType.DYNAMIC);
		body.setUserData("clock");

		// Circle 1 Center (face)
		CircleShape sd = new CircleShape();

		sd.m_radius = size;
		sd.m_p.set(new Vec2(0.04f, -0.08f * size));
		FixtureDef fd = new FixtureDef();
		fd.shape = sd;
		fd.friction = 0.8f;
		fd.restitution = 0.3f;
		fd.density = 0.05f;
		fd.userData = "center";

		body.createFixture(fd);

		// Ear 1
		sd = new CircleShape();

		sd.m_radius = 0.42f * size;
		sd.m_p.set(new Vec2(-0.6f * size, 0.68f * size));

		fd = new FixtureDef();
		fd.shape = sd;
		fd.friction = 0.8f;
		fd.restitution = 0.3f;
		fd.density = 0.03f;

		body.createFixture(fd);

		// Ear 2
		sd = new CircleShape();

		sd.m_radius = 0.42f * size;
		sd.m_p.set(new Vec2(0.6f * size, 0.68f * size));

		fd = new FixtureDef();
		fd.shape = sd;
		fd.friction = 0.8f;
		fd.restitution = 0.3f;
		fd.density = 0.03f;

		body.createFixture(fd);

		body.setAngularVelocity((float)(Math.random() * 5 - 2.5));
	}

	/**
	 * Uses one four-sided polygon about 2.6 × size wide and 0.68 × size tall. The size string in
	 * the fixture's user data lets drawBodyBitmap scale the image to 2.7 × size.
	 */
	public void addFireFighter(float xPosition, float yPosition, float size) {
		BodyDef bd = new BodyDef();

		bd.position.set(xPosition, yPosition);
		bd.angle = (float)Math.random() * 7;

		Body body = world.createBody(bd);
		body.setType(BodyType.DYNAMIC);
		body.setUserData("firefighter");

		// Center (face)
		Vec2[] vecs = new Vec2[4];

		vecs[0] = new Vec2(1.3f * size,  0.36f * size);
		vecs[1] = new Vec2(-1.2f * size, 0.36f * size);
		vecs[2] = new Vec2(-1.3f * size, -0.32f * size);
		vecs[3] = new Vec2(1.3f * size, -0.32f * size);

		PolygonShape psd = new PolygonShape();
		psd.set(vecs, vecs.length);

		FixtureDef fd = new FixtureDef();
		fd.shape = psd;
		fd.friction = 0.8f;
		fd.restitution = 0.3f;
		fd.density = 0.05f;
		fd.userData = String.valueOf(size);

		body.createFixture(fd);

		body.setAngularVelocity((float)(Math.random() * 5 - 2.5));
	}

	/**
	 * Creates the claw: a tall arm box with fixed rotation and two hooked halves hinged to it. The
	 * arm's centre starts at 1.3 screen heights and its half-height is half a screen, so its
	 * bottom end is at 0.8 screen heights, exactly where both halves are placed and hinged.
	 */
	public void addClaw(float xPosition) {
		BodyDef bodyDef = new BodyDef();
		bodyDef.fixedRotation = true;
		bodyDef.position.set(new Vec2(xPosition, c2b(screenHeight) * 1.3f));
		
		PolygonShape psd = new PolygonShape();
		// A half-width of 0.15 gives the 0.3 m arm width that the arm shader and drawBodyBitmap
		// assume.
		psd.setAsBox(0.15f, c2b(screenHeight / 2));
		
		clawArm = world.createBody(bodyDef);
		clawArm.setType(BodyType.DYNAMIC);
		clawArm.createFixture(psd, 0.02f);
		clawArm.setUserData("clawArm");

		bodyDef = new BodyDef();
		bodyDef.position.set(new Vec2(xPosition, c2b(screenHeight) * 0.8f));
		
		clawLeft = world.createBody(bodyDef);
		clawLeft.setType(BodyType.DYNAMIC);
		clawLeft.setUserData("clawLeft");

		// Each half is made of two quadrilaterals: an upper one running from the hinge out to
		// ±0.8, and a lower one bending back to the centre line between -1.4 and -1.6, which forms
		// the hook.
		Vec2[] vecs = new Vec2[4];
		vecs[0] = new Vec2(-0.15f, 0.15f);
		vecs[1] = new Vec2(-0.8f, -0.8f);
		vecs[2] = new Vec2(-0.6f, -0.8f);
		vecs[3] = new Vec2(-0.05f, -0.05f);

		psd = new PolygonShape();
		psd.set(vecs, vecs.length);
		
		clawLeft.createFixture(psd, 0.5f);

		vecs[0] = new Vec2(-0.8f, -0.8f);
		vecs[1] = new Vec2(0, -1.6f);
		vecs[2] = new Vec2(0, -1.4f);
		vecs[3] = new Vec2(-0.6f, -0.8f);

		psd = new PolygonShape();
		psd.set(vecs, vecs.length);
		
		clawLeft.createFixture(psd, 0.5f);

		bodyDef = new BodyDef();
		bodyDef.position.set(new Vec2(xPosition, c2b(screenHeight) * 0.8f));

		clawRight = world.createBody(bodyDef);
		clawRight.setType(BodyType.DYNAMIC);
		clawRight.setUserData("clawRight");

		vecs[0] = new Vec2(0.15f, 0.15f);
		vecs[1] = new Vec2(0.05f, -0.05f);
		vecs[2] = new Vec2(0.6f, -0.8f);
		vecs[3] = new Vec2(0.8f, -0.8f);

		psd = new PolygonShape();
		psd.set(vecs, vecs.length);
		
		clawRight.createFixture(psd, 0.5f);

		vecs[0] = new Vec2(0.8f, -0.8f);
		vecs[1] = new Vec2(0.6f, -0.8f);
		vecs[2] = new Vec2(0, -1.4f);
		vecs[3] = new Vec2(0, -1.6f);

		psd = new PolygonShape();
		psd.set(vecs, vecs.length);
		
		clawRight.createFixture(psd, 0.5f);

		// Angles are given in degrees and converted to radians: the left half may turn between
		// -90° and 45° relative to the arm, and the right half between -45° and 90°.
		clawLeftJoint = (RevoluteJoint) createRevoluteJoint(clawArm, clawLeft, clawLeft.getWorldPoint(new Vec2(0, 0)), -90.0f * (float)Math.PI / 180, 45.0f * (float)Math.PI / 180);
		clawRightJoint = (RevoluteJoint) createRevoluteJoint(clawArm, clawRight, clawRight.getWorldPoint(new Vec2(0, 0)), -45.0f * (float)Math.PI / 180, 90.0f * (float)Math.PI / 180);
		// The joint between the halves is limited to 0°–108° and is the only one given a motor
		// speed and torque here; the sign of its speed decides which way the halves swing.
		clawBothJoint = (RevoluteJoint) createRevoluteJoint(clawLeft, clawRight, clawLeft.getWorldPoint(new Vec2(0, 0)), 0.0f * (float)Math.PI / 180, 108.0f * (float)Math.PI / 180);
		
		// Starts at +1.5 rad/s, so the first switchClawMovement call sets it to -2.3.
		clawBothJoint.setMotorSpeed(1.5f);
		clawBothJoint.setMaxMotorTorque(20);
	}

	// Helper functions and sections

	public Body createPolygon(Vec2 initialPosition, float width, float height, float density, BodyType type) {
		BodyDef bodyDef = new BodyDef();
		bodyDef.position.set(initialPosition);
		
		PolygonShape polygonShape = new PolygonShape();
		// setAsBox takes half-extents, so width and height here are half of the box's full size.
		polygonShape.setAsBox(width, height);

		Body body = world.createBody(bodyDef);
		body.setType(type);
		
		body.createFixture(polygonShape, density);
		
		return body;
	}

	/**
	 * Vertices are given relative to initialPosition.
	 */
	public Body createPolygon(Vec2 initialPosition, Vec2[] vecs, float density, BodyType type) {
		BodyDef bodyDef = new BodyDef();
		bodyDef.position.set(initialPosition);
		
		PolygonShape polygonShape = new PolygonShape();
		polygonShape.set(vecs, vecs.length);

		Body body = world.createBody(bodyDef);
		body.setType(type);
		
		body.createFixture(polygonShape, density);
		
		return body;
	}

	public Body createCircle(Vec2 initialPosition, float radius, float density, BodyType type) {
		
		BodyDef bodyDef = new BodyDef();
		bodyDef.position.set(initialPosition);
		
		CircleShape circleShape = new CircleShape();
		circleShape.setRadius(radius);

		Body body = world.createBody(bodyDef);
		body.setType(type);
		
		body.createFixture(circleShape, density);
		
		return body;
	}

	/**
	 * Joins two bodies at a world-space anchor with angle limits in radians. The motor is enabled,
	 * but speed and torque are left to the caller, as addClaw does for clawBothJoint. The two
	 * connected bodies don't collide with each other.
	 */
	public Joint createRevoluteJoint(Body bodyA, Body bodyB, Vec2 anchor,
			float lowerAngle, float upperAngle) {
		RevoluteJointDef revoluteJointDef = new RevoluteJointDef();
		revoluteJointDef.initialize(bodyA, bodyB, anchor);

		revoluteJointDef.collideConnected = false;
		revoluteJointDef.enableLimit = true;
		revoluteJointDef.lowerAngle = lowerAngle;
		revoluteJointDef.upperAngle = upperAngle;
		revoluteJointDef.enableMotor = true;

		return world.createJoint(revoluteJointDef);

	}

	/**
	 * Movement is along unit and limited to [lowerTranslation, upperTranslation].
	 */
	public Joint createPrismaticJoint(Body bodyA, Body bodyB, Vec2 anchor, Vec2 unit, 
			float lowerTranslation, float upperTranslation) {
		PrismaticJointDef prismaticJointDef = new PrismaticJointDef();
		prismaticJointDef.initialize(bodyA, bodyB, anchor, unit);
		
		prismaticJointDef.collideConnected = false;
		prismaticJointDef.enableLimit = true;
		prismaticJointDef.lowerTranslation = lowerTranslation;
		prismaticJointDef.upperTranslation = upperTranslation;
		prismaticJointDef.enableMotor = true;

		return world.createJoint(prismaticJointDef);
	}

	/**
	 * Flips the motor between the halves: a negative speed becomes 1.8 and any other speed becomes
	 * -2.3, so repeated calls alternate direction.
	 */
	public void switchClawMovement() {
		if (clawBothJoint.getMotorSpeed() < 0)
			clawBothJoint.setMotorSpeed(1.8f);
		else
			clawBothJoint.setMotorSpeed(-2.3f);
	}

	/**
	 * Only records the target; update reads it on its next step.
	 */
	public void moveClaw(MotionEvent e) {
		touchPoint.x = e.getX();
		touchPoint.y = e.getY();

		touchPointBox2d = c2b(touchPoint);
	}

	/**
	 * Clearing the target makes update hold the claw still.
	 */
	public void stopClaw() {
		touchPointBox2d = null;
	}

	ArrayList<CatchEffect> catchEffects = new ArrayList<CatchEffect>();
	
	public void addCatchEffect(float xPosition, float yPosition, float rotation, float bodySize, String bodyName) {
		catchEffects.add(new CatchEffect(xPosition, yPosition, rotation, bodySize, bodyName));
	}

	/**
	 * Runs one simulation frame. While a touch target exists, the arm's velocity is set directly
	 * toward it; otherwise the velocity is zeroed and an upward force is applied, and the same
	 * hold is used if steering throws. Then the world is stepped and finished catch effects are
	 * dropped, with any exception from that part swallowed.
	 */
	public synchronized void update(double timeStep) {
		try {
			if (touchPointBox2d != null) {
				float angle, power;

				float hAlpha = touchPointBox2d.x - clawArm.getPosition().x;
				// The steered point is 0.2 m below the arm's bottom end (centre minus half a
				// screen height), near where the halves hang.
				float vAlpha = touchPointBox2d.y - (clawArm.getPosition().y - c2b(screenHeight / 2) - 0.2f);

				// A tolerance is used to avoid a shaky arm.
				if (Math.abs(hAlpha) > 0.05f || Math.abs(vAlpha) > 0.05f) {

					// Let's move the sprite towards the touched point
					angle = (float) Math.atan2(vAlpha, hAlpha);

					power = (float) Math.sqrt(Math.pow(vAlpha, 2) + Math.pow(hAlpha, 2));

					// Speed grows with the square root of the distance: a target 1 m to the right
					// gives angle 0, power 1 and velocity (4, 0.8), and a target 4 m away gives a
					// speed of 8. Within 0.05 m on both axes, only the constant 0.8 upward term is
					// left.
					hAlpha = (float) (4.0 * Math.cos(angle) * Math.sqrt(power));
					vAlpha = (float) (4.0 * Math.sin(angle) * Math.sqrt(power));
				} else {
					hAlpha = vAlpha = 0f;
				}

				clawArm.m_linearVelocity.set(hAlpha, 0.8f + vAlpha);
			} else {
				clawArm.m_linearVelocity.set(0f, 0f);
				// The upward force is the combined mass of the arm and both halves times 6, the
				// same magnitude as the world's gravity, so the claw's weight is countered while
				// its velocity is held at zero.
				clawArm.applyForce(new Vec2(0, (clawArm.getMass() + clawLeft.getMass() + clawRight.getMass()) * 6), new Vec2(0, 0)); 
			}
		} catch (Exception e) {
			clawArm.m_linearVelocity.set(0f, 0f);
			clawArm.applyForce(new Vec2(0, (clawArm.getMass() + clawLeft.getMass() + clawRight.getMass()) * 6), new Vec2(0, 0));
		}

		// Above 1.43 screen heights the arm loses its horizontal motion and keeps only a tiny
		// upward drift; it starts at 1.3.
		if (clawArm.getPosition().y > c2b((float)(1.43 * screenHeight))) {
			clawArm.m_linearVelocity.set(0f, 0.02f);
		}

		try {
			world.step((float)timeStep, velocityIterations, positionIterations);

			// Effects are advanced here, and any whose remove flag is set is taken out of the list
			// in the same pass.
			for (int i=0; i<catchEffects.size(); i++) {
				catchEffects.get(i).update();
				// Remove finished catch effects.
				if (catchEffects.get(i).remove)
					catchEffects.remove(i);
			}
		} catch (Exception ex) {
		}
	}

	boolean dontDrawObjects = false;
	NinePatchDrawable machineBorderDrawable, machineBackDrawable;

	/**
	 * Draws one frame from back to front: background, instructions, catch effects, bodies,
	 * controls and timer. It shares its lock with update, so it never runs while the world is
	 * being stepped. An exception drops the rest of that frame.
	 */
	public synchronized void draw(Canvas canvas) {
		try {
			if (!dontDrawObjects) {
				if (showBackground) {
					if(backgroundBitmap != null)
						canvas.drawBitmap(backgroundBitmap, 0, 0, null);
					else
						canvas.drawColor(0xff999999);
				} else {
					// With the background off, a gray panel, the dashed line and the border
					// replace the prebuilt bitmap; the border drawable has to have been set by
					// createBackgroundImage first.
					canvas.drawRect(12*screenDensity, 12*screenDensity, screenWidth - 12 * screenDensity, screenHeight - 50 * screenDensity, grayPaint);
					canvas.drawLine(0, screenHeight * 0.3f, screenWidth, screenHeight * 0.3f, linePaint);
					
					machineBorderDrawable.draw(canvas);
				}

				if (showInstructions && !showingDialog) {
					
					// Each string is drawn twice at the same spot, outline paint first and fill on
					// top, to produce outlined text; the second line of each pair sits 1.3 text
					// sizes lower.
					canvas.drawText(mContext.getString(R.string.instructionArea), screenWidth / 2, (float)(screenHeight * 0.17), instructionsPaintWhite);
					canvas.drawText(mContext.getString(R.string.instructionArea), screenWidth / 2, (float)(screenHeight * 0.17), instructionsPaint);

					canvas.drawText(mContext.getString(R.string.instructionHoldFinger), screenWidth / 2, (float)(screenHeight * 0.55) - 50 * screenDensity, instructionsPaintWhite);
					canvas.drawText(mContext.getString(R.string.instructionHoldFinger), screenWidth / 2, (float)(screenHeight * 0.55) - 50 * screenDensity, instructionsPaint);
					canvas.drawText(mContext.getString(R.string.instructionAtractClaw), screenWidth / 2, (float)(screenHeight * 0.55) - 50 * screenDensity + instructionsPaint.getTextSize() * 1.3f, instructionsPaintWhite);
					canvas.drawText(mContext.getString(R.string.instructionAtractClaw), screenWidth / 2, (float)(screenHeight * 0.55) - 50 * screenDensity + instructionsPaint.getTextSize() * 1.3f, instructionsPaint);

					canvas.drawText(mContext.getString(R.string.instructionTapScreen), screenWidth / 2, (float)(screenHeight * 0.77) - 50 * screenDensity, instructionsPaintWhite);
					canvas.drawText(mContext.getString(R.string.instructionTapScreen), screenWidth / 2, (float)(screenHeight * 0.77) - 50 * screenDensity, instructionsPaint);
					canvas.drawText(mContext.getString(R.string.instructionOpenClose), screenWidth / 2, (float)(screenHeight * 0.77) - 50 * screenDensity + instructionsPaint.getTextSize() * 1.3f, instructionsPaintWhite);
					canvas.drawText(mContext.getString(R.string.instructionOpenClose), screenWidth / 2, (float)(screenHeight * 0.77) - 50 * screenDensity + instructionsPaint.getTextSize() * 1.3f, instructionsPaint);
				}
				
				// Catch effects come before bodies, so live bodies are drawn over them.
				drawCatchEffects(canvas);

				// Bodies.
				Body body = world.getBodyList();
				
				while (body != null) {
					drawBody(canvas, body);
					body = body.getNext();
				}

				// The controls image is offset left of centre by half its width times density and
				// sits 69 dp above the bottom.
				if (showMachineControls)
					canvas.drawBitmap(controlsBitmap, screenWidth / 2 - controlsBitmap.getWidth() * 0.5f * screenDensity, screenHeight - 69 * screenDensity, null);

				// A value of -1 hides the timer. Checking the current colour means the switch to
				// red fill, white outline and the larger size happens only when the time crosses
				// 10 seconds, not on every frame; rising above 10 again restores the small white
				// style.
				if (levelTime != -1) {
					if (timeFillPaint.getColor() == Color.WHITE && levelTime <= 10) {
						timeFillPaint.setColor(Color.RED);
						timeBorderPaint.setColor(Color.WHITE);
						
						timeFillPaint.setTextSize(bigTimeSize);
						timeBorderPaint.setTextSize(bigTimeSize);
					} else if (timeFillPaint.getColor() == Color.RED && levelTime > 10) {
						timeFillPaint.setColor(Color.WHITE);
						timeBorderPaint.setColor(Color.BLACK);
						
						timeFillPaint.setTextSize(smallTimeSize);
						timeBorderPaint.setTextSize(smallTimeSize);
					}
					
					// The baseline is bigTimeSize from the top, so the text's baseline stays put
					// when it switches size.
					canvas.drawText(levelTime + "s", screenWidth / 2, bigTimeSize, timeBorderPaint);
					canvas.drawText(levelTime + "s", screenWidth / 2, bigTimeSize, timeFillPaint);
				}
			} else {
				// Draw black rectangle for backgroundBitmap transition.
				canvas.drawRect(0, 0, this.screenWidth, this.screenHeight, blackPaint);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Draws each fixture of a body. Bodies with a user-data string go to drawBodyBitmap together
	 * with the fixture's own user data, which decides whether that fixture draws anything; bodies
	 * without user data are drawn as filled polygons or circles in paint.
	 */
	public void drawBody(Canvas canvas, Body body) {
		Vec2 position = body.getPosition();
		
		// Iterate over the fixture list of the body.
		for (Fixture f = body.getFixtureList(); f != null; f = f.getNext()) {
			Shape shape = f.getShape();
			
			// Fixture radius; for the ball types this is the radius set in addBall.
			float radius = shape.m_radius;

			// Shape type is returned by shape.m_type

			if (body.getUserData() != null) {
				drawBodyBitmap(canvas, radius, position, body.getAngle(), (String)body.getUserData(), (String)f.getUserData(), 255, true);
			} else {
				if (shape.m_type != ShapeType.CIRCLE) {
					path.reset();
					PolygonShape poly = (PolygonShape) shape;
					// Polygons are traced vertex by vertex through world and canvas coordinates
					// and closed back to the first vertex.
					path.moveTo(b2c(body.getWorldPoint(poly.getVertex(0))).x, b2c(body.getWorldPoint(poly.getVertex(0))).y);

					for (int i = 0; i < poly.getVertexCount(); i++) {
						path.lineTo(b2c(body.getWorldPoint(poly.getVertex(i))).x, b2c(body.getWorldPoint(poly.getVertex(i))).y);
					}
					
					path.lineTo(b2c(body.getWorldPoint(poly.getVertex(0))).x, b2c(body.getWorldPoint(poly.getVertex(0))).y);
					canvas.drawPath(path, paint);
				} else {
					// Circles are drawn at their offset centre rather than the body origin, so
					// bodies made of several circles keep their shape.
					CircleShape circle = (CircleShape) shape;
					Vec2 pos = body.getWorldPoint(circle.m_p);
					canvas.drawCircle(b2c(pos).x, b2c(pos).y, b2c(radius), paint);
				}
			}
		}
	}

	/**
	 * Uses two passes: the first draws a glow image behind every effect, and the second draws the
	 * caught objects, so no glow covers another effect's object.
	 */
	public void drawCatchEffects(Canvas canvas) {
		CatchEffect catchEffect;
		float imgScaleFactor = 6;
		
		for (int i=0; i<catchEffects.size(); i++) {
			catchEffect = catchEffects.get(i);
			
			// Glow size is six times bodySize converted to pixels, multiplied by the effect's
			// scale, and 1.4 times larger for bears. Alpha is min(255, scale × 300), so scale 0.5
			// gives 150 and anything from 0.85 up is fully opaque.
			float radius = b2c(catchEffect.bodySize * imgScaleFactor) * catchEffect.scale;
			if (catchEffect.bodyName.equals("bear"))
				radius *= 1.4f;
			
			drawBitmap(canvas, R.drawable.light_effect, radius, b2c(catchEffect.position).x, b2c(catchEffect.position).y, 0.5f, 0.5f, catchEffect.rotation, (int)Math.min(255, catchEffect.scale * 300), false);
		}
		
		for (int i=0; i<catchEffects.size(); i++) {
			catchEffect = catchEffects.get(i);
			int alpha = 255;
			float scale = 1.0f;
			// Only a negative speed makes the object shrink and fade with scale; otherwise it is
			// drawn at full size and opacity.
			if (catchEffect.speed < 0) {
				scale = catchEffect.scale;
				alpha = (int)Math.min(255, catchEffect.scale * 300);
			}
			// Rubik and the firefighter size their bitmaps from the name string, so the name must
			// carry the scaled size. Other types only need it to be non-null.
			if (catchEffect.bodyName.equals("rubik") || catchEffect.bodyName.equals("firefighter"))
				drawBodyBitmap(canvas, catchEffect.bodySize * scale, catchEffect.position, catchEffect.rotation, catchEffect.bodyName, String.valueOf(catchEffect.bodySize * scale), alpha, false);
			else 
				drawBodyBitmap(canvas, catchEffect.bodySize * scale, catchEffect.position, catchEffect.rotation, catchEffect.bodyName, String.valueOf(catchEffect.bodySize), alpha, false);
		}
	}
	
	/**
	 * Maps a body type to its image and on-screen width. Ball images are 2 × radius wide, the bear
	 * 3 × radius and the clock 2.2 × radius. Bear, clock, firefighter and rubik draw only when
	 * bodyName is non-null; firefighter and rubik take their size from bodyName parsed as a
	 * number. Types with no branch draw nothing.
	 */
	public void drawBodyBitmap (Canvas canvas, float radius, Vec2 position, float rotation, String bodyType, String bodyName, int alpha, boolean cacheScaled) {
		if(bodyType.equals("tennisball")) {
			drawBitmap(canvas, R.drawable.tennisball, b2c(2f * radius), b2c(position).x, b2c(position).y, 0.5f, 0.5f, rotation, alpha, cacheScaled);
		} else if(bodyType.equals("volleyball")) {
			drawBitmap(canvas, R.drawable.volleyball, b2c(2f * radius), b2c(position).x, b2c(position).y, 0.5f, 0.5f, rotation, alpha, cacheScaled);
		} else if(bodyType.equals("soccerball")) {
			drawBitmap(canvas, R.drawable.soccerball, b2c(2f * radius), b2c(position).x, b2c(position).y, 0.5f, 0.5f, rotation, alpha, cacheScaled);
		} else if(bodyType.equals("basketball")) {
			drawBitmap(canvas, R.drawable.basketball, b2c(2f * radius), b2c(position).x, b2c(position).y, 0.5f, 0.5f, rotation, alpha, cacheScaled);
		} else if(bodyType.equals("bear")) {
			if(bodyName != null) {
				drawBitmap(canvas, R.drawable.bear, b2c(3f * radius), b2c(position).x, b2c(position).y, 0.5f, 0.5f, rotation, alpha, cacheScaled);
			}
		} else if(bodyType.equals("clock")) {
			if(bodyName != null) {
				drawBitmap(canvas, R.drawable.clock, b2c(2.2f * radius), b2c(position).x, b2c(position).y, 0.5f, 0.5f, rotation, alpha, cacheScaled);
			}
		} else if(bodyType.equals("firefighter")) {
			if(bodyName != null) {
				drawBitmap(canvas, R.drawable.firefighter, b2c(2.7f * Float.valueOf(bodyName).floatValue()), b2c(position).x, b2c(position).y, 0.5f, 0.5f, rotation, alpha, cacheScaled);
			}
		} else if(bodyType.equals("rubik")) {
			if(bodyName != null) {
				drawBitmap(canvas, R.drawable.rubik, b2c(2f * Float.valueOf(bodyName).floatValue()), b2c(position).x, b2c(position).y, 0.5f, 0.5f, rotation, alpha, cacheScaled);
			}
		} else if(bodyType.equals("clawLeft")) {
			// Each claw half image is a fixed 0.888 m wide. The left image is pinned by its
			// top-right corner and the right by its top-left corner, both at the hinge, so they
			// meet under the arm.
			drawBitmap(canvas, R.drawable.claw_left, b2c(0.888f), b2c(position).x, b2c(position).y, 1f, 0f, rotation, alpha, cacheScaled);
		} else if(bodyType.equals("clawRight")) {
			drawBitmap(canvas, R.drawable.claw_right, b2c(0.888f), b2c(position).x, b2c(position).y, 0f, 0f, rotation, alpha, cacheScaled);
		} else if(bodyType.equals("clawArm")) {
			// The arm is drawn as a tiled rectangle 0.3 m wide, from 12 dp below the top down to
			// the arm's bottom end, half a screen below its centre. The shader matrix is rebuilt
			// every frame, scaled by b2c(0.3) / 30 on both axes and shifted to the arm's left edge
			// and centre, so the texture moves with the arm.
			clawArmMatrix.reset();
			clawArmMatrix.postScale(b2c(0.3f) / 30, b2c(0.3f) / 30);
			clawArmMatrix.postTranslate(b2c(position).x - b2c(0.15f), b2c(position).y);
			
			clawArmPaint.getShader().setLocalMatrix(clawArmMatrix);
			canvas.drawRect(b2c(position).x - b2c(0.15f), 12 * screenDensity,  b2c(position).x + b2c(0.15f), b2c(position).y + screenHeight / 2, clawArmPaint);
		}
	}
    
	/**
	 * Draws a resource bitmap scaled so its width is scaleX pixels, with its pivot point
	 * (rotationX and rotationY as fractions of the bitmap size) placed at (x, y) and rotated by
	 * angle. With cacheScaled, the bitmap is scaled once and cached per resource and width under a
	 * key such as "<id>:43.2"; otherwise the unscaled bitmap is cached per resource and scaled on
	 * every draw.
	 */
	public void drawBitmap(Canvas canvas, Integer image, float scaleX, float x, float y, float rotationX, float rotationY, float angle, int intAlpha, boolean cacheScaled) {
		// Get proper cache key.
        Bitmap bitmap;

        if (cacheScaled)
        	bitmap = cachedImages.get(String.valueOf(image) + ":" + scaleX); 
        else
        	bitmap = cachedImages.get(String.valueOf(image));
        	
		// A decode happens only on a cache miss; later calls reuse the cached bitmap.
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(mContext.getResources(), image);
			matrix.reset();
			
			if (cacheScaled)
				matrix.preScale(scaleX / bitmap.getWidth(), scaleX / bitmap.getWidth());
			
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			
			if (cacheScaled)
				cachedImages.put(String.valueOf(image) + ":" + scaleX, bitmap);
			else
				cachedImages.put(String.valueOf(image), bitmap);
		}
		
		matrix.reset();
		if (!cacheScaled) 
			matrix.preScale(scaleX / bitmap.getWidth(), scaleX / bitmap.getWidth());
		
		// Pre operations apply to points first: rotate about the pivot, move the pivot to the
		// origin, scale (unless already pre-scaled), and then the final post translation places
		// the pivot at (x, y).
		matrix.preTranslate(-bitmap.getWidth() * rotationX, -bitmap.getHeight() * rotationY);
		matrix.preRotate(r2d(angle), bitmap.getWidth() * rotationX, bitmap.getHeight() * rotationY);
		matrix.postTranslate(x, y);
		
		// The shared paint's alpha is set back to 255 afterwards because paint also fills bodies
		// that have no bitmap.
		paint.setAlpha(intAlpha);
		canvas.drawBitmap(bitmap, matrix, paint);
		paint.setAlpha(255);
	}
	
	/**
	 * Converts radians to degrees, negated because canvas y points down: π/2 gives -90.
	 */
	public float r2d(float newAngle) {
		return -(float)(newAngle * 360 / (2 * Math.PI));
	}
	
	/**
	 * Converts a world length in meters to pixels.
	 */
	public float b2c(float value) {
		return value * canvasScale;
	}

	public float c2b(float value) {
		return value / canvasScale;
	}

	/**
	 * Converts world to canvas by scaling and flipping y. With height 800 and canvasScale 48, (5,
	 * 2) maps to (240, 704). The result is the shared canvasPoint.
	 */
	public Vec2 b2c(Vec2 value) {
		canvasPoint.x = value.x * canvasScale;
		canvasPoint.y = screenHeight - value.y * canvasScale;
		return canvasPoint;
	}

	/**
	 * Inverse of b2c(Vec2): on the same screen, (240, 800) maps back to (5, 0). The result is the
	 * shared boxPoint.
	 */
	public Vec2 c2b(Vec2 value) {
		boxPoint.x = value.x / canvasScale;
		boxPoint.y = (screenHeight - value.y) / canvasScale;

		return boxPoint;
	}
	

	/**
	 * Instructions are drawn only while this is true and showingDialog is false.
	 */
	public boolean showInstructions = false;
	public boolean showingDialog = false;

	/**
	 * Seconds left, shown by draw, or -1 to hide the timer.
	 */
	public int levelTime = -1;

    /**
     * Decodes a resource, retrying with a larger sample size when memory runs out.
     * Returns null if the resource can't be decoded.
     */
    static Bitmap decodeResourceTrialAndError(Resources r, int id) {
            Bitmap ret = null;

            // Tries sample sizes 1, 2, 4, 8, 16 and 32, each shrinking both sides by that factor;
            // an out-of-memory error triggers gc, and the loop moves on to the next size.
            for (int i = 1; ret == null && i <= 32; i *= 2) {
                     try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = i;
                            ret = BitmapFactory.decodeResource(r, id, options);
                            // A null result means the resource can't be decoded at any size;
                            // setting i to 64 makes the i *= 2 step end the loop.
                            if (ret == null)
                            	i = 64;
                     } catch (OutOfMemoryError oom) {
                    	 	System.gc();
                     }
            }

            return ret;
    }
}
