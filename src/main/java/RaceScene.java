/*
 * Runs the race screen, from building the scene and cars through the frame loop to the results and
 * rewards. The constructor loads HUD images and pre-renders the wheels. initScene builds the
 * camera rig and loads the track, startRace creates the CarsAI and the start-light world, and
 * loadCars builds and places the car models. Each render call maps held key slots onto the CarsAI
 * control flags, measures the frame rate, ticks the cars, renders the horizon and 3D view into
 * backBuffer, then draws cockpit, HUD, results and menus on top. Key and pointer handlers drive a
 * small state machine of menuActive, quitDialogOpen, confirmOpen, helpShown and resultsShown, with
 * menuSelection as its cursor. Pause time collects in timeOffset so the race clock leaves it out.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

// Race scene: loads gameplay images, runs the frame loop, handles
// player input/camera, updates HUD, and finalizes results/rewards.
public final class RaceScene implements Scene {

  /**
   * Whether the scene is inactive (no ticking or painting).
   */
  public boolean suspended = true;

  /**
   * Exit flag.
   */
  public boolean exitRequested;

  /**
   * Flag to skip only one frame.
   */
  public boolean skipNextFrame = false;

  /**
   * When set, render skips the horizon, the background clear, scenery and object updates, car
   * effects, start lights and the HUD, and the cockpit and mirror images are not drawn at their
   * places.
   */
  public static boolean lowDetail = false;
  /**
   * When set, render replaces the measured frame rate with 1 / debugFrameTime, so 0.03 gives about
   * 33.3 fps and a measuredFps of 333.
   */
  public static boolean debugTiming = false;
  public static float debugFrameTime = 0.03f;

  /**
   * Counts ticks, up to 100.
   */
  public int tickCount = 0;
  /**
   * actual background
   */
  public static Image trackBackground;
  public static int raceMode;
  public static int raceRound;
  /**
   * Created by initScene and added to App.world; exitToMenu removes it from the world before
   * releasing it.
   */
  public static Group trackGroup = null;
  /**
   * group containing all cars
   */
  public static Group carsGroup = null;
  // tile used to fill menu backgrounds
  private Image tileImage;

  // arrays for rewards for modes (threshold, reward)

  public static final int[][] stayOnRoadRewards = {
      {
          60, 100
      }, {
          70, 300
      }, {
          85, 600
      }
  };
  /**
   * Rows are {minimum score, reward} in ascending order, and finishRace keeps the last row
   * reached: in mode 1 a score of 55 passes 30 and 50, so the reward is 300. The stay-on-road
   * table above works the same way for mode 0.
   */
  public static final int[][] longDriveRewards = {
      {
          30, 100
      }, {
          50, 300
      }, {
          70, 600
      }
  };
  /**
   * Rows are {maximum finish time in ms, reward}; a 78000 ms finish passes the 90000 and 80000
   * rows, so it earns 300, and anything slower than 90000 earns nothing and sets timeOver.
   */
  public static final int[][] beatClockRewards = {
      {
          90000, 100
      }, {
          80000, 300
      }, {
          75000, 600
      }
  };

  /**
   * Indexed by how many of the track's five bestTimes are strictly faster than the player's new
   * best: faster than all gives 1800, one faster gives 800, two give 300, three or more give
   * nothing.
   */
  public static final int[] rankBonuses = {
      1800, 800, 300, 0, 0, 0
  };
  /**
   * Championship payouts indexed by finishing position minus one; finishRace picks this table in
   * round 0 (currentStage / 6 == 0), the B table in round 1 and the C table in round 2.
   */
  public static final int[] rankPayoutsA = {
      1500, 1000, 500, 0, 0, 0
  };
  public static final int[] rankPayoutsB = {
      5000, 2000, 1000, 0, 0, 0
  };
  public static final int[] rankPayoutsC = {
      10000, 5000, 2000, 0, 0, 0
  };
  /**
   * Championship points for positions 1 to 6, stored as scoreValue in mode 3 and shown on the
   * results panel.
   */
  public static final int[] pointsTable = {
      10, 6, 4, 3, 2, 1
  };
  /**
   * Default code for each of the 20 key slots; keyPressed[i] follows both this code and
   * app.keyMap[i]. Slot order matters: render reads slots 3, 6, 7, 8 as accelerate, 4, 12, 13, 14
   * as brake, 1, 6, 9, 12 as steer left and 2, 8, 11, 14 as steer right.
   */
  public static final int[] keyCodes = {
      -100, -3, -4, -1, -2, -5, '1', '2', '3', '4', '5', '6', '7', '8', '9',
      '0', '*', '#', -6, -7
  };
  /**
   * Five ascending reference times in ms per track index (0-5); finishRace counts how many of them
   * a new best time fails to beat to choose the rankBonuses entry.
   */
  public static final int[][] bestTimes = {
      {
          67643, 70650, 77565, 83740, 92327
      }, {
          66450, 71065, 75435, 82220, 90620
      }, {
          71698, 75023, 80587, 88890, 93765
      }, {
          82687, 87076, 90987, 101640, 105530
      }, {
          75654, 82546, 85556, 95650, 100160
      }, {
          77628, 83670, 87234, 97987, 104940
      }
  };
  /**
   * Indexed by App.save.currentStage in mode 3 and multiplied by the difficultyMultipliers entry
   * to give the speed modifier handed to CarsAI; its 18 entries cover stages 0 to 17.
   */
  public static final float[] speedMultipliers = {
      1.0f, 0.8f, 1.05f, 1.05f, 1.1f, 1.1f, 1.15f, 1.15f, 1.2f, 1.2f, 1.25f,
      1.25f, 1.3f, 1.3f, 1.35f, 1.35f, 1.4f, 1.4f
  };
  /**
   * Indexed by App.save.difficulty, so values 0 to 2 are expected.
   */
  public static final float[] difficultyMultipliers = {
      0.6f, 0.8f, 1.1f
  };
  /**
   * In mode 4 finishRace scans the first six entries for trackSlot to get the track index:
   * trackSlot 5 is at index 2. Slots 1 to 3 are not among those six, so they fall back to index 0.
   */
  public static final int[] slotLayout = {
      4, 7, 5, 8, 6, 9, 4, 7, 5, 8, 6, 9, 4, 7, 5, 8, 6, 9, 1, 2, 3
  };
  /**
   * Built once by initWheels and read by drawWheel, which asks it for a frame per wheel angle and
   * spin.
   */
  public WheelRenderer wheelRenderer;
  /**
   * Track slot 1-9.
   */
  public int trackSlot;
  /**
   * Loaded by initScene for trackSlot; supplies path, track data, start positions and scenery
   * updates to the race, and is released in exitToMenu.
   */
  public CarManager carManager;
  /**
   * Selected game mode.
   */
  public int gameMode;
  /**
   * Lap count; the race is finished once the player's lap exceeds it.
   */
  public int lapCount;
  /**
   * App instance.
   */
  public App app;

  /**
   * Created in startRace; holds the physics, control flags and race progress of all cars, where
   * index 0 is the player's car in every call here.
   */
  public CarsAI carsAI;
  /**
   * Five camera groups whose child index equals cameraIndex; built once in initScene and attached
   * to the player's car body by loadCars so the cameras move with the car.
   */
  public Group cameraRig;
  /**
   * Last three player headings in degrees, newest at index 0; updateRollAndCamera averages their
   * differences to smooth the yaw of cameras 1 and 4.
   */
  public float[] headingHistory = new float[3];
  /**
   * camera number
   */
  public static int cameraIndex;

  /**
   * Set once the start lights have gone out and the race clock runs.
   */
  public static boolean raceClockRunning;
  /**
   * Reused each frame to receive the active camera's transform to the world before it is passed to
   * graphics3d.setCamera.
   */
  public static Transform cameraTransform;
  /**
   * Indicates whether the menu is active.
   */
  public boolean menuActive;
  /**
   * indicates whether quiting the application was selected or not in a pause
   * menu
   */
  public boolean quitDialogOpen;
  /**
   * Yes/no dialog opened by openConfirmDialog; in handleSelect entry 0 resets the round and entry
   * 1 goes back.
   */
  public boolean confirmOpen;
  /**
   * Whether the controls help screen is shown.
   */
  public boolean helpShown;
  /**
   * Menu cursor: 0 to 4 in the pause menu, 0 to 1 in the quit and confirm dialogs and on the
   * results panel.
   */
  public int menuSelection;
  /**
   * Accumulated pause time subtracted from the race clock.
   */
  public int timeOffset;
  /**
   * Timer value when the game was paused.
   */
  public int pauseStartTime;
  /**
   * When set, the back key resumes the race directly.
   */
  public boolean backResumesRace;
  /**
   * Image with the controls shown on the help screen.
   */
  public Image keysImage;
  /**
   * Image with the captions of the controls on the help screen.
   */
  public Image keysTextImage;
  /**
   * Transparent group to show skid marks
   */
  public Group leftSkidMarks, rightSkidMarks;
  /**
   * shadows center for car - depend of car state (damaged or not)
   */
  public Group normalShadow, collisionShadow;
  /**
   * Last collision animation state of the player's car.
   */
  public int lastCollisionState;
  /**
   * Race time at which the current collision animation was (re)started; 0 means no animation is
   * running.
   */
  public int collisionAnimStart;
  /**
   * Camera saved when a collision animation starts and restored once it has played out.
   */
  public int savedCameraIndex;
  /**
   * Set for collision state 8; while set, render clears all control flags and the car cannot be
   * steered.
   */
  public boolean cameraLocked;
  /**
   * image with two arrows to handle with the steering
   */
  public Image rotateIconsImage;
  /**
   * image with "wrong way" sign
   */
  public Image wrongWayImage;
  public Image carBodyPart1Image;
  public Image carBodyPart2Image;
  /**
   * The two halves drawn beside the driver in the cockpit view; their source tile is cropped by
   * the wheel angle.
   */
  public Image carBodyPart3aImage;
  public Image carBodyPart3bImage;
  public Image carBodyPart4Image;
  /**
   * image with driver (normal)
   */
  public static Image driverImage;
  /**
   * Driver pose currently shown (-4..4), moved one step per frame.
   */
  public int driverPose;
  /**
   * image showing tag
   */
  public Image tagImage;
  /**
   * Set when the results panel is showing; render then clears the control flags and paintOverlay
   * draws the results background.
   */
  public boolean resultsShown;
  /**
   * Full screen width but 160 pixels high, the largest viewport render uses; the horizon and 3D
   * view go here before being copied to the screen.
   */
  public Image backBuffer;
  public Image panelTopImage;
  public Image panelBottomImage;
  public Image panelSpeedImage;
  /**
   * image with CarMirror
   */
  public Image mirrorImage;
  /**
   * Measured frame rate times ten.
   */
  public int measuredFps;
  /**
   * Sum and count of the frame-rate samples averaged into measuredFps.
   */
  public int fpsAccum, fpsSamples;
  /**
   * Bitmap font.
   */
  public BitmapFont smallFont;
  /**
   * Image with small font for the game
   */
  public Image fontSmallImage;
  /**
   * Image with middle font for the game
   */
  public Image fontMiddleImage;
  /**
   * Image with big font for the game
   */
  public Image fontBigImage;
  /**
   * Shared by the main and hood cameras in initScene so both use the same field of view, offset
   * and tilt.
   */
  public float camOffsetX;
  public float camOffsetZ;
  public float camRotation;
  public float camFov;
  /**
   * Scenery update factors chosen from the camera heading.
   */
  public float segmentsAhead, segmentsBehind;
  /**
   * Last frame timer value.
   */
  public int lastTickTime;
  /**
   * The time when the race started.
   */
  public int raceStartTime;
  /**
   * Race duration when the player finished.
   */
  public int finishTime;
  /**
   * Reward earned in this race.
   */
  public int rewardAmount;
  /**
   * Result value of this race; its meaning depends on the mode.
   */
  public int scoreValue;
  /**
   * Bonus for a new best time.
   */
  public int bonusPoints;
  /**
   * positions of players cars
   */
  public int[] carPositions = new int[6];
  /**
   * Whether the result missed the mode's limit.
   */
  public boolean timeOver;
  /**
   * save some previous state of car for interpolation of noisy data
   */
  public float prevSpeed, prevAccel;
  /**
   * Camera to return to when leaving camera 2.
   */
  public int previousCameraIndex;
  /**
   * Last start-light stage shown.
   */
  public int lastLightStage;
  /**
   * Separate M3G world for the start lights, loaded once; its first child's third child holds the
   * five light nodes that updateStartLights switches.
   */
  public World lighterWorld = null;
  /**
   * Timer value when the start lights began.
   */
  public int lightsStartTime;
  /**
   * Whether the start-light sequence is still running.
   */
  public boolean startLightsOn;
  /**
   * Set once a race tick has run since the last reset.
   */
  private boolean tickReady = false;
  /**
   * Grow by measuredFps / 10 per key press and shrink by 1 per frame in render; turnLeft and
   * turnRight pass them, scaled by frame rate, into CarsAI.
   */
  public float steerLeftAmount, steerRightAmount;
  /**
   * Stays within -3..3; built up by braking or accelerating in updateRollAndCamera and used to
   * shift the camera-1 view and the cockpit vertically.
   */
  public float roll;
  /**
   * Pressed state per key slot.
   */
  public boolean[] keyPressed = new boolean[20];
  /**
   * Counts paintOverlay calls that drew; reset to 0 by initScene.
   */
  public int frameCounter;

  /**
   * Race clock for this frame in ms with pauses removed: 0 before the lights go out and finishTime
   * once the race is over.
   */
  public int raceTime;
  /**
   * Time source for frames and pauses: paused by pauseRace, resumed by reset and rewound to 0 by
   * resetRound and on exit.
   */
  public FrameTimer frameTimer;
  /**
   * flag indicate if player get new high score
   */
  public boolean newRecord = false;

  public final int screenCenterX;

  /**
   * Reset by requestExit and counted up by render while an exit is pending.
   */
  private int exitTicks = 0;

  // car model to quickly duplicate if not the player's car
  public Group playerCarBody = null;
  // first model of car
  public Group carModelA = null;
  // second model of car
  public Group carModelB = null;
  // third model of car
  public Group carModelC = null;
  /**
   * Textured appearance built when the first opponent copy is made, then reused for model A's
   * meshes; cleared once loadCars finishes.
   */
  public Appearance carAppearance = null;
  public Texture2D carTexture = null;

  /**
   * main camera of the game
   */
  public static Camera mainCamera;
  /**
   * rear camera of the game
   */
  public static Camera rearCamera;
  /**
   * side camera of the game
   */
  public static Camera sideCamera;
  /**
   * transparent group with main camera
   */
  public static Group mainCameraGroup;
  /**
   * transparent group with rear camera
   */
  public static Group rearCameraGroup;
  /**
   * transparent group with side camera
   */
  public static Group sideCameraGroup;
  /**
   * transparent group with top camera
   */
  public static Group topCameraGroup;
  /**
   * transparent group with hood camera
   */
  public static Group hoodCameraGroup;
  /**
   * Start-line marks node, duplicated for each car.
   */
  public Node skidMarkNode = null;

  /**
   * Constructor.
   */
  public RaceScene(App app) {
    // The App is stored first because loadImages and initWheels both depend on it.
    this.app = app;
    this.frameTimer = new FrameTimer();
    loadImages();
    initWheels();
    // 160 pixels matches the upper bound render places on the viewport height.
    backBuffer = Image.createImage(App.screenWidth, 160);
    screenCenterX = App.screenWidth / 2;
    // The 3D view is 128 pixels wide and centred: on a 176-pixel screen viewportX is 88 - 64 = 24.
    App.viewportX = screenCenterX - 128 / 2;
    App.viewportWidth = 128;
  }

  /**
   * Each image is loaded only while its field is still null, so a repeat call fetches only what is
   * missing; any exception ends loading silently, leaving the later fields null.
   */
  public final void loadImages() {
    try {
      if (tileImage == null)
        tileImage = ImageLoader.loadImage("/hud/tile.png");

      if (smallFont == null)
        smallFont = new BitmapFont("/hud/font_debug.png", 0);
      if (rotateIconsImage == null)
        rotateIconsImage = ImageLoader.loadImage("/hud/rotate_icons.png");
      if (wrongWayImage == null)
        wrongWayImage = ImageLoader.loadImage("/hud/WrongWay.png");
      if (carBodyPart1Image == null)
        carBodyPart1Image = ImageLoader.loadImage("/cars/carBody_part1.png");
      if (carBodyPart2Image == null)
        carBodyPart2Image = ImageLoader.loadImage("/cars/carBody_part2.png");
      if (carBodyPart3aImage == null)
        carBodyPart3aImage = ImageLoader.loadImage("/cars/carBody_part3_01.png");
      if (carBodyPart3bImage == null)
        carBodyPart3bImage = ImageLoader.loadImage("/cars/carBody_part3_02.png");
      if (carBodyPart4Image == null)
        carBodyPart4Image = ImageLoader.loadImage("/cars/carBody_part4.png");
      if (driverImage == null)
        driverImage = ImageLoader.loadImage("/cars/driver_normal.png");
      if (panelTopImage == null)
        panelTopImage = ImageLoader.loadImage("/hud/panel_top.png");
      if (panelBottomImage == null)
        panelBottomImage = ImageLoader.loadImage("/hud/panel_bottom.png");
      if (panelSpeedImage == null)
        panelSpeedImage = ImageLoader.loadImage("/hud/panel_speed.png");
      if (mirrorImage == null)
        mirrorImage = ImageLoader.loadImage("/hud/CarMirror.png");
      if (fontSmallImage == null)
        fontSmallImage = ImageLoader.loadImage("/hud/font_small.png");
      if (fontMiddleImage == null)
        fontMiddleImage = ImageLoader.loadImage("/hud/font_middle.png");
      if (fontBigImage == null)
        fontBigImage = ImageLoader.loadImage("/hud/font_big.png");
      if (tagImage == null)
        tagImage = ImageLoader.loadImage("/hud/All_tag.png");
      if (keysImage == null)
        keysImage = ImageLoader.loadImage("/menu/keys.png");
      if (keysTextImage == null)
        keysTextImage = ImageLoader.loadImage("/menu/keys_text.png");
    } catch (Throwable th) {
    }
  }

  /**
   * Draws the tiled background behind the menu or results panel.
   */
  public final void paintOverlay(Graphics g) {
    // Nothing is drawn while the scene is suspended.
    if (suspended) {
      return;
    }

    try {
      // One call is skipped and the flag cleared; frameCounter is not advanced on that call.
      if (skipNextFrame) {
        skipNextFrame = false;
        return;
      }

      // Panel backgrounds differ per state: dialogs 118x82, help 126x132 shifted 4 pixels further
      // left, pause menu 118x112, and results 118x137 starting at y 10.
      if (menuActive) {
        if (quitDialogOpen || confirmOpen) {
          fillTiledBackground(g, screenCenterX - 64 + 5, 17, 118, 82, 50, 2,
              true, true, true, true);
        }
        else if (helpShown) {
          fillTiledBackground(g, screenCenterX - 68 + 5, 17, 126, 132, 80, 2,
              true, true, true, true);
        }
        else {
          fillTiledBackground(g, screenCenterX - 64 + 5, 17, 118, 112, 50, 2,
              true, true, true, true);
        }
      }
      else if (resultsShown) {
        fillTiledBackground(g, screenCenterX - 64 + 5, 10, 118, 137, 50, 2, true,
            true, true, true);
      }
      frameCounter++;
    } catch (Throwable th) {
      Log.error("active.tick(gfx) paint(g)", th);
    }
  }

  /**
   * turns the car to the left
   */
  public final void turnLeft() {
    // Each press adds measuredFps / 10 (integer division), then the total is divided by half the
    // frame rate: at 30 fps measuredFps is 300, one press adds 30 and sends 30 / 15 = 2. The other
    // direction's total is zeroed so reversing starts fresh.
    this.steerLeftAmount += (measuredFps / 10);
    this.carsAI.steerLeft(this.steerLeftAmount / (measuredFps * 0.5f / 10.0f));
    this.steerRightAmount = 0;
  }

  /**
   * turns the car to the right
   */
  public final void turnRight() {
    // Mirror of turnLeft for the right side.
    this.steerRightAmount += (measuredFps / 10);
    this.carsAI.steerRight(this.steerRightAmount / (measuredFps * 0.5f / 10.0f));
    this.steerLeftAmount = 0;
  }

  // accelerate/speedup car
  public final void accelerate() {
    // The second argument is true only when the music level is 0; braking passes the same flag.
    this.carsAI.accelerate(this.raceTime, App.save.musicLevel == 0);
  }

  // brake car
  public final void brake() {
    this.carsAI.brake(this.raceTime, App.save.musicLevel == 0);
  }

  /**
   * Handles a key press for the results screen, the race or the pause menu.
   */
  public final void keyPressed(int keyCode) {
    // Key input is ignored until the app and the cars exist.
    if (app == null) {
      return;
    }
    if (carsAI == null) {
      return;
    }
    // Race over: keys drive the results panel and its confirm dialog.
    if (!carsAI.isRaceRunning()) {
      switch (keyCode) {
        case -100:
        case -7:
          // Back in the confirm dialog returns to the results with entry 1 highlighted; otherwise
          // it requests the exit.
          if (confirmOpen) {
            menuSelection = 1;
            resultsShown = true;
            menuActive = false;
            app.playSound(1, 3);
            confirmOpen = false;
          }
          else {
            requestExit();
          }
          break;
        case -6:
        case -5:
        case '5': {
          // Select in the confirm dialog is handled there; on the results panel entry 0 continues
          // and entry 1 opens the confirm dialog.
          if (confirmOpen) {
            handleSelect();
          }
          else if (this.menuSelection == 0) {
            // Championship results are stored before leaving: each car's position is recorded for
            // the current stage, the payout added to points, and the stage advanced.
            if (gameMode == 3) {
              for (int i = 0; i < 6; i++) {
                App.save.raceResults[i][App.save.currentStage] = carPositions[i];
              }
              App.save.points += this.rewardAmount;
              App.save.currentStage++;
            }
            requestExit();
            if (gameMode == 3) {
              if (app.gameState == null) {
                app.gameState = new GameState(app);
              }
              app.gameState.enterScreen(24);
              // Every sixth stage closes a round; the championship ends when getRank for that
              // round is above 3 or after the third round, e.g. stage 12 gives t = 2 and ends only
              // on a rank above 3.
              if (App.save.currentStage % 6 == 0) {
                app.gameState.roundFinished = true;
                int t = App.save.currentStage / 6;
                int r = app.gameState.getRank(t);
                if (r > 3 || t == 3) {
                  App.save.championshipOver = true;
                }
              }
              app.saveProfile();
            }
          }
          else {
            openConfirmDialog();
          }
        }
          break;
        case -2:
        case '8':
          // Two results entries: down wraps 1 to 0, and up adds 2 before subtracting so 0 becomes
          // 1 instead of -1.
          menuSelection = (menuSelection + 1) % 2;
          break;
        case -1:
        case '2':
          menuSelection = (menuSelection + 2 - 1) % 2;
          break;
        default:
          break;
      }
    }
    else if (!menuActive) {
      // Race running with no menu: arrows and 2/4/6/8 drive, '#' cycles cameras, '*' toggles the
      // orbiting camera 2, and 1/3/7/9 combine a pedal with steering.
      switch (keyCode) {
        case -100:
        case -6:
          openMenu();
          break;
        // This back key opens the pause menu straight into the quit dialog, with back then
        // resuming the race.
        case -7:
          openMenu();
          backResumesRace = true;
          quitDialogOpen = true;
          break;
        case -4:
        case '6':
          this.turnRight();
          break;
        case -3:
        case '4':
          this.turnLeft();
          break;
        case -2:
        case '8':
          brake();
          break;
        case -1:
        case '2':
          accelerate();
          break;
        case '#':
          // '#' cycles 0 → 3 → 1 → 4 → 0; from camera 2 it returns to the camera saved by '*'.
          switch (cameraIndex) {
            case 0:
              setCamera(3);
              break;
            case 1:
              setCamera(4);
              break;
            case 2:
              setCamera(previousCameraIndex);
              break;
            case 3:
              setCamera(1);
              break;
            case 4:
              setCamera(0);
              break;
          }
          break;
        case '*':
          if (cameraIndex != 2) {
            previousCameraIndex = cameraIndex;
            setCamera(2);
          }
          else {
            setCamera(previousCameraIndex);
          }
          break;
        case '1':
          accelerate();
          turnLeft();
          break;
        case '3':
          accelerate();
          turnRight();
          break;
        case '7':
          brake();
          turnLeft();
          break;
        case '9':
          brake();
          turnRight();
          break;
      }
    }
    else {
      // Menu open: up/down move the cursor, select confirms, back closes one layer, left/right
      // toggle sound.
      switch (keyCode) {
        case -1:
        case '2':
          // Up wraps to the last entry: 1 in a dialog, 4 in the pause menu.
          menuSelection--;
          if (menuSelection < 0) {
            menuSelection = (quitDialogOpen | confirmOpen) ? 1 : 4;
          }
          break;
        case -2:
        case '8':
          // The selection wraps through 2 dialog entries or 5 pause-menu entries.
          menuSelection = (menuSelection + 1)
              % (quitDialogOpen | confirmOpen ? 2 : 5);
          break;
        case -6:
        case -5:
        case '5':
          if (menuActive) {
            // While help is shown the -6 softkey does nothing here; -5 or '5' still dismiss help
            // through handleSelect.
            if (helpShown && keyCode == -6)
              break;
            handleSelect();
          }
          else {
            openMenu();
          }
          break;
        case -100:
        case -7:
          // Back closes one layer in order: resume when flagged, close the quit dialog onto entry
          // 4, close help onto entry 3, leave the confirm dialog to the results or pause menu
          // depending on whether the race still runs, else resume.
          if (backResumesRace) {
            resumeRace();
          }
          else if (quitDialogOpen) {
            quitDialogOpen = false;
            menuSelection = 4;
          }
          else if (helpShown) {
            helpShown = false;
            app.playSound(1, 2);
            menuSelection = 3;
          }
          else if (confirmOpen) {
            menuSelection = menuActive ? 2 : 1;
            confirmOpen = false;
            resultsShown = !carsAI.isRaceRunning();
            menuActive = !resultsShown;
            if (menuActive)
              break;
            app.playSound(1, 3);
          }
          else {
            resumeRace();
          }
          break;
        case -3:
        case '4':
          // Left and right toggle sound between levels 0 and 3, but only on pause entry 1 outside
          // the dialogs.
          if (!quitDialogOpen && !confirmOpen && menuSelection == 1) {
            if (App.save.musicLevel > 0) {
              setSoundLevel(0);
            }
            else {
              setSoundLevel(3);
            }
          }
          break;
        case -4:
        case '6':
          if (!quitDialogOpen && !confirmOpen && menuSelection == 1) {
            if (App.save.musicLevel > 0) {
              setSoundLevel(0);
            }
            else {
              setSoundLevel(3);
            }
          }
          break;
        default:
          break;
      }
    }

    // Slots are marked after the menu logic; both the remappable app.keyMap code and the default
    // keyCodes entry set a slot, so render sees the key as held on later frames. app.keyMap must
    // have at least 20 entries.
    for (int i = keyPressed.length - 1; i >= 0; i--) {
      if (keyCode == app.keyMap[i]) {
        keyPressed[i] = true;
      }
      if (keyCode == keyCodes[i]) {
        keyPressed[i] = true;
      }
    }
  }

  public final void keyReleased(int keyCode) {
    if (app != null) {
      // Clears every slot whose mapped or default code matches, undoing what keyPressed marked.
      for (int i = 0; i < keyPressed.length; i++) {
        if (keyCode == app.keyMap[i]) {
          keyPressed[i] = false;
        }
        if (keyCode == keyCodes[i]) {
          keyPressed[i] = false;
        }
      }
    }
  }

  /**
   * go to dialog confirmation.
   */
  private void openConfirmDialog() {
    // Entry 1 is preselected, which handleSelect treats as going back rather than resetting the
    // round.
    confirmOpen = true;
    menuActive = true;
    this.menuSelection = 1;
    resultsShown = false;
    app.playSound(1, 2);
  }

  /**
   * test for select key - works only when scene active.
   */
  public final boolean isSelectKey(int sky) {
    if (app == null) {
      return false;
    }
    // Only code -100 counts as select.
    if (sky == -100) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * clears model from memory
   */
  public static final void removeGroupTree(Group group) {
    if (group != null) {
      try {
        // Depth-first removal walks children from the last index down so detaching one does not
        // shift the indices still to visit; exceptions from the scene graph are swallowed.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
          Node child = group.getChild(i);
          if (child instanceof Group) {
            removeGroupTree((Group) child);
          }
          group.removeChild(child);
        }
        // Each group is then also removed from App.world.
        App.world.removeChild(group);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Called when the player exits the game.
   */
  public final void exitToMenu() {
    // References to parts of the old scene are dropped and the scene suspended before any
    // teardown.
    cameraRig = null;
    leftSkidMarks = null;
    rightSkidMarks = null;
    normalShadow = null;
    collisionShadow = null;
    suspended = true;
    resetFlags();
    menuActive = false;
    // The heavy teardown runs only when a race was loaded; otherwise only the flags above change
    // and the scene is not switched.
    if (carManager != null && carsAI != null) {
      App.world.removeChild(trackGroup);
      App.world.removeChild(carsGroup);
      carsAI.release();
      carsAI = null;
      removeGroupTree(App.world);
      carManager.release();
      carManager = null;
      lighterWorld = null;
      trackGroup = null;
      cameraTransform = null;
      trackBackground = null;
      // The world is released and replaced by an empty World, with garbage collection requested
      // around it.
      App.releaseWorld();
      App.world = null;
      carsGroup = null;
      System.gc();
      App.world = new World();
      System.gc();

      // The game-state scene and its sky panel are created on demand before switching to it.
      if (app.gameState == null) {
        app.gameState = new GameState(app);
      }
      if (GameState.skyPanelImage == null) {
        GameState.skyPanelImage = ImageLoader
            .loadImage("/menu/menu_panel_sky.png");
      }
      app.setScene(app.gameState);
    }
  }

  public final void requestExit() {
    // The teardown itself happens on the next render call, which sees exitRequested and calls
    // exitToMenu; menuActive makes render clear the controls meanwhile.
    this.exitTicks = 0;
    this.exitRequested = true;
    menuActive = true;
  }

  /**
   * Shows skid marks and plays the collision animation of the player's car.
   */
  public final void updateSkidsAndCollision(int tickTime) {
    // Left marks show while braking and right marks while CarsAI reports skidding, each only above
    // a speed of 0.01.
    boolean skidding = false;
    if (carsAI.braking && carsAI.getSpeed(0) > 0.01f) {
      skidding = true;
      leftSkidMarks.setRenderingEnable(true);
    }
    else {
      leftSkidMarks.setRenderingEnable(false);
    }
    if (carsAI.isSkidding() && carsAI.getSpeed(0) > 0.01f) {
      skidding = true;
      rightSkidMarks.setRenderingEnable(true);
    }
    else {
      rightSkidMarks.setRenderingEnable(false);
    }

    // A non-zero collision state starts or retimes the animation: states other than 8 restart the
    // timer on every frame they are reported, while state 8 starts once, locks the camera and
    // swaps the shadows.
    if (carsAI.collisionState != 0) {
      // The camera is saved only when no animation is running, so overlapping collisions restore
      // the first camera.
      if (collisionAnimStart == 0) {
        savedCameraIndex = cameraIndex;
      }
      // Leaving state 8 for a lighter state unlocks the camera and brings back the normal shadow.
      if (carsAI.collisionState != 8) {
        collisionAnimStart = tickTime;
        if (lastCollisionState == 8) {
          if (collisionAnimStart > 0) {
            cameraLocked = false;
            collisionShadow.setRenderingEnable(false);
            normalShadow.setRenderingEnable(true);
          }
        }
      }
      else {
        if (collisionAnimStart == 0) {
          cameraLocked = true;
          collisionAnimStart = tickTime;

          normalShadow.setRenderingEnable(false);
          collisionShadow.setRenderingEnable(true);
        }
      }
      lastCollisionState = carsAI.collisionState;
    }
    // Clip time is 1.5 times the elapsed race time plus the start offset of that state's clip:
    // state 3 after 200 ms gives 300 + 1100 = 1400, below its end of 1600, so the world is
    // animated to 1400.
    if (collisionAnimStart > 0) {
      int animTime = (int) (1.5f * (tickTime - collisionAnimStart));
      int animEnd = 0;
      switch (lastCollisionState) {
        case 1:
          animEnd = 400;
          break;
        case 2:
          animTime += 400;
          animEnd = 800;
          break;
        case 3:
          animTime += 1100;
          animEnd = 1600;
          break;
        case 4:
          animTime += 1600;
          animEnd = 2100;
          break;
        case 5:
          animTime += 2400;
          animEnd = 2900;
          break;
        case 6:
          animTime += 2900;
          animEnd = 3400;
          break;
        case 8:
          animTime += 4800;
          animEnd = 7000;
          break;
      }
      // Once past the clip end the collision is cleared; for state 8 the camera is unlocked and
      // the marks and normal shadow restored.
      if (animTime < animEnd) {
        App.world.animate(animTime);
      }
      else {
        if (skidding) {
          App.world.animate(tickTime);
        }
        carsAI.clearCollision();
        if (lastCollisionState == 8) {
          cameraLocked = false;
          leftSkidMarks.setRenderingEnable(true);
          collisionShadow.setRenderingEnable(false);
          normalShadow.setRenderingEnable(true);
        }
      }
      // The animation stays active 500 ms of clip time past the end before the saved camera
      // returns.
      if (animTime >= animEnd + 500) {
        collisionAnimStart = 0;
        setCamera(savedCameraIndex);
      }
      // Returning here keeps the skid-only animation below from also running in this frame.
      return;
    }
    // Without a collision, skidding animates the world at race time and clears any pending
    // collision.
    if (skidding) {
      App.world.animate(tickTime);
      carsAI.clearCollision();
    }
  }

  /**
   * Advances the start-light sequence.
   */
  public final void updateStartLights(int tickTime) {
    // Runs only while the sequence is on and after at least one race tick since the last reset;
    // the first pass records the start time.
    if (startLightsOn && tickReady) {
      if (lastLightStage == -1) {
        lightsStartTime = tickTime;
      }

      // While the menu is open time is frozen at pauseStartTime, so the lights do not advance
      // during a pause.
      int animTime = (menuActive ? pauseStartTime - timeOffset : tickTime
          - timeOffset)
          - lightsStartTime;
      lighterWorld.animate(animTime);
      // A negative time is folded into timeOffset so the sequence starts at zero instead of before
      // it.
      if (!menuActive && animTime < 0) {
        timeOffset += animTime;
        animTime = 0;
      }
      // Each stage lasts 750 ms and can advance only one stage per frame: at 2300 ms the stage is
      // 3, but if the last stage was 1 it becomes 2, so no light change is skipped on a long
      // frame.
      int lightStage = animTime / 750;
      if (lightStage > lastLightStage + 1) {
        lightStage = lastLightStage + 1;
      }
      // Five light nodes live in a fixed place in the loaded world's hierarchy.
      Group lighterLights = (Group) ((Group) lighterWorld.getChild(0))
          .getChild(2);
      if (lightStage != lastLightStage) {
        // Stage 0 turns all lights off, stage 1 lights 1 and 3, stage 3 light 0, stage 4 light 4,
        // stage 5 light 2; stage 7 (5250 ms) turns them off and starts the clock, stage 8 ends the
        // sequence.
        if (lastLightStage < 0 && lightStage >= 0) {
          for (int i = 0; i < 5; i++) {
            lighterLights.getChild(i).setRenderingEnable(false);
          }
        }
        else if (lastLightStage < 1 && lightStage >= 1) {
          lighterLights.getChild(1).setRenderingEnable(true);
          lighterLights.getChild(3).setRenderingEnable(true);
        }
        else if (lastLightStage < 3 && lightStage >= 3) {
          lighterLights.getChild(0).setRenderingEnable(true);
        }
        else if (lastLightStage < 4 && lightStage >= 4) {
          lighterLights.getChild(4).setRenderingEnable(true);
        }
        else if (lastLightStage < 5 && lightStage >= 5) {
          lighterLights.getChild(2).setRenderingEnable(true);
        }
        else if (lastLightStage < 6 && lightStage >= 6) {
        }
        else if (lastLightStage < 7 && lightStage >= 7) {
          for (int i = 0; i < 5; i++) {
            lighterLights.getChild(i).setRenderingEnable(false);
          }
          // The race clock starts at this tick, and timeOffset is cleared so earlier paused time
          // does not count against it.
          raceClockRunning = true;
          timeOffset = 0;
          raceStartTime = tickTime;
          app.onStart();
        }
        else if (lastLightStage < 8 && lightStage >= 8) {
          // Stage 8 switches the sequence off and rebases raceStartTime once more, so the race
          // clock counts from this tick.
          startLightsOn = false;
          raceClockRunning = true;
          timeOffset = 0;
          raceStartTime = tickTime;
        }
      }
      lastLightStage = lightStage;
    }
  }

  public final void drawMenuPanel() {
    String caption = null;
    int centerX = App.screenWidth / 2;
    int y = 0;
    // Dialogs show two entries at y 35 and 50 under a quit or confirm title; the pause menu shows
    // five entries 15 pixels apart from y 35, matching the pointer hit boxes.
    if (this.quitDialogOpen || this.confirmOpen) {
      y = 12;
      app.drawPanel(centerX - 64, y, 128, 90);
      app.drawMenuBorder(8, centerX - 64 + 7, App.screenHeight - y - 90 + 3);
      drawCenteredText(
          confirmOpen ? App.strings[146] : App.strings[68], 9, true,
          true);
      drawCenteredText(App.strings[31], 35,
          this.menuSelection == 0, false);
      drawCenteredText(App.strings[32], 50,
          this.menuSelection == 1, false);
    }
    else if (this.helpShown) {
      y = 12;
      app.playSound(0, 2);
      app.drawPanel(centerX - 68, y, 136, 140);
      app.drawMenuBorder(8, centerX - 68 + 7, App.screenHeight - y - 140 + 3);
      drawCenteredText(App.strings[77], 9, true,
          true);
      app.drawImage(keysImage, (App.screenWidth - 59) / 2,
          35);
      app.drawTile(App.screenWidth / 2 - 19 - 12,
          39, keysTextImage, 21, 0, 7, 0);
      app.drawTile(App.screenWidth / 2 + 12, 39, keysTextImage,
          21, 0, 7, 1);
      int textY = 39 + keysImage.getHeight();
      int x = App.screenWidth / 2;
      app.drawText(App.strings[128], x, textY, 4, 8);
      caption = App.strings[129];
      app.drawText(caption, x, textY + 11, 4, 8);
    }
    else {
      y = 12;
      app.drawPanel(centerX - 64, y, 128, 120);
      app.drawMenuBorder(8, centerX - 64 + 7,
          App.screenHeight - y - 120 + 3);
      // The sound entry caption ends with string 20 when music is on and string 19 when it is off.
      caption = App.strings[16] + ": ";
      if (App.save.musicLevel > 0) {
        caption += App.strings[20];
      }
      else {
        caption += App.strings[19];
      }
      drawCenteredText(App.strings[21], 9, true,
          true);
      drawCenteredText(App.strings[12], 35,
          this.menuSelection == 0, false);
      drawCenteredText(caption, 50, this.menuSelection == 1,
          false);
      // Arrows beside the sound entry light up while slot 1 or 9 (left) or slot 2 or 11 (right) is
      // held.
      if (this.menuSelection == 1) {
        app.drawArrows(centerX - 64, 54, 128, 16,
            keyPressed[1] || keyPressed[9], keyPressed[2]
                || keyPressed[11]);
      }
      drawCenteredText(App.strings[121], 65, this.menuSelection == 2,
          false);
      drawCenteredText(App.strings[123], 80, this.menuSelection == 3,
          false);
      drawCenteredText(App.strings[69], 95,
          this.menuSelection == 4, false);
    }
  }

  public final void drawHud(int raceDuration) {
    // Displayed speed is the absolute physics speed times 50, so 1.2 shows as 60.
    int speed = (int) (MathUtil.abs(carsAI.getSpeed(0)) * 50.0f);
    // Gear -1 and 0 are drawn as font cells 11 and 12; higher gears as digits.
    int gear = carsAI.getGear() - 1;

    this.app.drawNumber(App.screenWidth - 20, App.screenHeight - 14,
        fontSmallImage, 6, speed, 3, false);
    int gearX = App.screenWidth - 10;
    int gearY = App.screenHeight - 34;
    switch (gear) {
      case -1:
        this.app.drawCell(gearX, gearY, fontMiddleImage, 8, 11);
        break;
      case 0:
        this.app.drawCell(gearX, gearY, fontMiddleImage, 8, 12);
        break;
      default:
        this.app.drawNumber(gearX, gearY, fontMiddleImage, 8, gear, 1, false);
        break;
    }
    int position = carsAI.getPosition(0);
    this.app.drawNumber(3, 2, fontSmallImage, 6, position, 1, false);
    this.app.drawTile(11, 3, tagImage, 23, 0, 6, 2);

    // The lap shown is clamped to lapCount, since the player's lap goes one past it on finishing.
    int lap = carsAI.getLap(0) <= lapCount ? carsAI
        .getLap(0) : lapCount;

    this.app.drawNumber(App.screenWidth / 2 - 3 + 2, -1, fontSmallImage, 6,
        lap, 1, false);

    // Race time is drawn as minutes, a separator cell and seconds.
    int x = App.screenWidth - 48 + 8 + 10;
    this.app.drawNumber(x, 2, fontSmallImage,
        6, raceDuration / 60000, 2, true);
    this.app.drawCell(x += 10, 0, fontMiddleImage, 8, 10);
    this.app.drawNumber(x += 8, 2, fontSmallImage, 6, raceDuration / 1000 % 60,
        2, true);

    // Mode panels appear only after the start lights end; scoreValue is set here and read by
    // finishRace later in the same frame.
    if (!this.startLightsOn) {
      switch (gameMode) {
        case 0:
          // Mode 0 shows track coverage in percent, capped at 99: a score of 450 on a track length
          // of 500 shows 90.
          scoreValue = (int) (100.0f * this.carsAI.score
              / this.carManager.trackLength);
          if (scoreValue > 99) {
            scoreValue = 99;
          }
          this.app.drawNumber(6, 32, fontMiddleImage, 8, scoreValue, 2, true);
          this.app.drawTile(3, 48, tagImage, 23, 0, 6, 1);
          return;
        case 1:
          scoreValue = this.carsAI.score;
          this.app.drawNumber(3, 32, fontMiddleImage, 8, scoreValue, 3, true);
          this.app.drawTile(3, 48, tagImage, 23, 0, 6, 1);
          return;
        case 2: {
          // Mode 2 counts down from 90 s once the clock runs, clamped at 0: 75500 ms elapsed
          // leaves 14500, drawn as 00:14:50.
          int remaining = raceClockRunning ? 90000 - raceDuration : 90000;
          if (remaining < 0) {
            remaining = 0;
          }
          this.app.drawNumber(3, 32, fontMiddleImage, 8, remaining / 60000, 2,
              true);
          this.app.drawCell(19, 32, fontMiddleImage, 8, 10);
          this.app.drawNumber(27, 32, fontMiddleImage, 8,
              remaining / 1000 % 60, 2, true);
          this.app.drawCell(43, 32, fontMiddleImage, 8, 10);
          this.app.drawNumber(51, 32, fontMiddleImage, 8,
              remaining % 1000 / 10, 2, true);
          this.app.drawTile(3, 48, tagImage, 23, 0, 6, 0);
          this.app.drawTile(22, 48, tagImage, 23, 0, 6, 3);
          break;
        }
      }
    }
  }

  /**
   * Called when the player crosses the finish line.
   */
  public final void finishRace(int raceDuration) {
    // Called once the player's lap exceeds lapCount; computes rewards, records and best scores and
    // saves the profile.
    app.playSound(1, 3);
    // Records and challenge limits use the time from CarsAI, while finishTime keeps the scene's
    // clock.
    int time = carsAI.getRaceTime(0);
    collisionAnimStart = 0;
    carsAI.clearCollision();
    menuSelection = 0;
    this.finishTime = raceDuration;
    // Camera 0 is restored and the cars made inactive before the rewards are worked out.
    setCamera(0);
    carsAI.setActive(false);
    int slot = -1;
    rewardAmount = 0;
    bonusPoints = 0;
    timeOver = false;
    int modeIndex = -1;
    switch (this.gameMode) {
      case 0:
        modeIndex = 0;
        // Mode 0 earns nothing after 90 s; otherwise the highest threshold reached wins, so 72
        // percent earns 300.
        if (this.finishTime > 90000) {
          timeOver = true;
        }
        else {
          for (int t = 0; t < stayOnRoadRewards.length; t++) {
            if (scoreValue >= stayOnRoadRewards[t][0]) {
              rewardAmount = stayOnRoadRewards[t][1];
            }
          }
        }
        break;
      case 1:
        modeIndex = 1;
        // Mode 1 has a 100 s limit but the same threshold scan.
        if (finishTime > 100000) {
          timeOver = true;
        }
        else {
          for (int t = 0; t < longDriveRewards.length; t++) {
            if (scoreValue >= longDriveRewards[t][0]) {
              rewardAmount = longDriveRewards[t][1];
            }
          }
        }
        break;
      case 2:
        modeIndex = 2;
        // Mode 2 rewards by time; scoreValue becomes the finish time, so a lower best score is
        // better.
        for (int t = 0; t < beatClockRewards.length; t++) {
          if (finishTime <= beatClockRewards[t][0]) {
            rewardAmount = beatClockRewards[t][1];
          }
        }
        if (rewardAmount == 0)
          timeOver = true;
        // Replaces the HUD score so the results and best-score checks use the finish time in this
        // mode.
        scoreValue = finishTime;
        break;
      case 3:
        // Positions of all six cars are captured for the results and for storing the stage when
        // the player continues.
        for (int t = 0; t < 6; t++) {
          this.carPositions[t] = carsAI.getPosition(t);
        }

        // The stage number selects the payout table by round (stage / 6); positions must be 1 to
        // 6.
        slot = App.save.currentStage;
        switch (slot / 6) {
          case 0:
            rewardAmount = rankPayoutsA[carPositions[0] - 1];
            break;
          case 1:
            rewardAmount = rankPayoutsB[carPositions[0] - 1];
            break;
          case 2:
            rewardAmount = rankPayoutsC[carPositions[0] - 1];
            break;
        }
        // Championship points come from the player's position: second place gives 6.
        scoreValue = pointsTable[carPositions[0] - 1];
        break;
      case 4:
        // Mode 4 only finds the track index for the record check below.
        for (int t = 0; t < 6; t++) {
          if (slotLayout[t] == trackSlot)
            slot = t;
        }
        break;
    }

    // Best-time records exist only in modes 3 and 4, keyed by track index slot % 6; a stored 0
    // means none.
    if (gameMode == 4 || gameMode == 3) {
      int t = slot < 0 ? 0 : (slot % 6);
      if (time < App.save.bestLapTimes[t]
          || App.save.bestLapTimes[t] == 0) {
        App.save.bestLapTimes[t] = time;

        // Counts reference times at least as slow as the new best, then turns it into the number
        // strictly faster: 72000 ms on track 0 beats 77565, 83740 and 92327, so the result is 2
        // and the bonus 300.
        int result = 0;
        for (int i = 0; i < 5; i++) {
          if (bestTimes[t][i] >= time) {
            result++;
          }
        }
        result = 5 - result;
        bonusPoints = rankBonuses[result];
        // Only the amount above the bonus already paid for this track is added, so the total paid
        // per track equals the largest bonus earned.
        if (App.save.recordBonusesPaid[t] < bonusPoints) {
          App.save.points += bonusPoints - App.save.recordBonusesPaid[t];
          App.save.recordBonusesPaid[t] = bonusPoints;
          this.newRecord = true;
        }
      }
    }

    // Challenge modes 0 to 2 pay incrementally: with 100 already paid, earning 600 adds 500 and
    // shows 500 as the reward.
    if (modeIndex >= 0) {
      int limit;
      if (modeIndex == 0) {
        limit = 90000;
      }
      else if (modeIndex == 1) {
        limit = 100000;
      }
      else {
        limit = 90000;
      }

      // The reward counts only within the mode's time limit and above what was paid before;
      // otherwise it shows 0.
      if (rewardAmount > App.save.challengeRewardsPaid[modeIndex]
          && time <= limit) {
        App.save.points += rewardAmount
            - App.save.challengeRewardsPaid[modeIndex];
        rewardAmount -= App.save.challengeRewardsPaid[modeIndex];
        App.save.challengeRewardsPaid[modeIndex] += rewardAmount;
      }
      else {
        rewardAmount = 0;
      }
      // Mode 2 keeps the lowest finish time as its best, with 0 meaning none; the other modes keep
      // the highest score reached within the limit.
      if (gameMode == 2) {
        int score = App.save.challengeBestScores[modeIndex];

        if (score > scoreValue || score == 0) {
          App.save.challengeBestScores[modeIndex] = scoreValue;
        }
      }
      else {
        if (App.save.challengeBestScores[modeIndex] < scoreValue) {
          if (time <= limit) {
            App.save.challengeBestScores[modeIndex] = scoreValue;
          }
        }
      }
    }
    // Records and points are saved at once, before the results panel appears.
    app.saveProfile();
  }

  public final void drawRaceState(Graphics g, int tickTime) {
    int part = 1;
    drawBorders(g);
    // Elapsed time since the start, compared with finishTime to pick the camera after the finish.
    int raceDuration = tickTime - raceStartTime - timeOffset;
    int time = carsAI.getRaceTime(0);
    // The results panel is hidden only while the confirm dialog is open.
    resultsShown = !confirmOpen;
    if (this.resultsShown)
      this.menuActive = false;

    // After finishing the view changes over time: cockpit for the first 10 s, camera 1 for the
    // next 10 s, then the orbiting camera 2.
    if (raceDuration - finishTime < 10000) {
      part = 1;
    }
    else if (raceDuration - finishTime < 20000) {
      part = 2;
    }
    else {
      part = 3;
    }
    int x = App.screenWidth / 2;
    switch (part) {
      case 1:
        // cockpit
        drawCockpit(g);
        break;
      case 2:
        if (cameraIndex != 1) {
          setCamera(1);
        }
        break;
      case 3:
        if (cameraIndex != 2) {
          setCamera(2);
        }
        break;
    }
    // Result lines stack from y 35 in 13-pixel steps, or 11 in championship when a record bonus
    // will add a line.
    if (resultsShown) {
      app.drawPanel(x - 64, 5, 128, 145);
      app.drawMenuBorder(8, x - 64 + 7, App.screenHeight - 5 - 145 + 3);
      drawCenteredText(App.strings[105],
          1, true, true);
      String text = "";
      int y = 35;
      int delta = 13;
      // Championship shows the finishing position; the other lines depend on the mode.
      if (gameMode == 3) {
        text = App.strings[89] + " " + carPositions[0];
        app.drawText(text, App.screenWidth / 2, y, 4, 8);
        if (bonusPoints > 0) {
          delta -= 2;
        }
      }
      if (gameMode == 2) {
        text = App.strings[73] + " "
            + App.formatTime(raceTime);
        y += delta;
        app.drawText(text, App.screenWidth / 2, y, 4,
            timeOver ? 9 : 5);
      }
      if (gameMode != 4) {
        if (gameMode != 2) {
          text = App.strings[75] + " "
              + scoreValue;
          y += delta;
          app.drawText(text, App.screenWidth / 2, y, 4);
        }
        if (gameMode != 3) {
          text = App.strings[76]
              + rewardAmount;
          y += delta;
          app.drawText(text, App.screenWidth / 2, y, 4, 8);
        }
      }
      if (gameMode == 3
          || gameMode == 4) {
        text = App.strings[73] + " "
            + App.formatTime(raceTime);
        y += delta;
        app.drawText(text, App.screenWidth / 2, y, 4);
      }
      if (gameMode == 1
          || gameMode == 0) {
        text = App.strings[73] + " "
            + App.formatTime(raceTime);
        y += delta;
        app.drawText(text, App.screenWidth / 2, y, 4,
            timeOver ? 9 : 5);
      }
      if (gameMode == 3
          || gameMode == 4) {
        text = App.strings[74]
            + " " + App.formatTime(time);
        y += delta;
        app.drawText(text, App.screenWidth / 2, y, 4);
      }
      if (this.bonusPoints > 0 && newRecord) {
        text = App.strings[79]
            + bonusPoints;
        y += delta;
        app.drawText(text, App.screenWidth / 2, y, 4, 8);
      }

      // The two entries sit at y 97 and 112, matching the pointer boxes 94 to 109 and 109 to 124.
      drawCenteredText(App.strings[12], 97,
          this.menuSelection == 0, false);
      drawCenteredText(App.strings[122], 112, this.menuSelection == 1,
          false);
    }
  }

  // releases all keys
  public final void clearKeys() {
    int i = 0;
    int n = 0;
    // Releases every key slot at once.
    for (i = 0, n = keyPressed.length; i < n; ++i) {
      keyPressed[i] = false;
    }
  }

  /**
   * Runs one frame of the race and renders it.
   */
  public final void render(Graphics g) {
    // Nothing runs while the scene is suspended or the app is paused.
    if (this.suspended) {
      return;
    }

    if (app.paused) {
      return;
    }
    // tickCount stops at 100.
    if (tickCount < 100) {
      tickCount++;
    }

    // Test request game exit and exit if active
    try {
      // A pending exit is carried out here, inside the frame loop, and the frame ends.
      if (exitRequested) {
        exitTicks++;
        frameTimer.setTime(0);
        lastTickTime = frameTimer.now();
        exitToMenu();
        return;
      }
    } catch (Throwable T) {
      Log.error("active.tick(gfx) terminate check", T);
    }

    // While the timer is stopped only the overlay is painted
    if (!frameTimer.running) {
      // With the frame timer stopped only the overlay is drawn, so the race does not advance.
      paintOverlay(g);
      return;
    }

    // Marks that a race tick has run, which updateStartLights waits for.
    int tickTime = frameTimer.now();
    tickReady = true;

    // Controls are cut while the camera is locked by a crash, the results show or the confirm
    // dialog is open.
    if (cameraLocked || resultsShown || confirmOpen) {
      carsAI.braking = carsAI.accelerating = false;
      carsAI.steeringLeft = carsAI.steeringRight = false;
    }
    else // normal procedure
    {
      // Each flag ORs the key slots of the arrow key, its digit and the two diagonal digits that
      // share it; an open menu forces all flags false.
      carsAI.braking = menuActive ? false : (keyPressed[4]
          || keyPressed[13] || keyPressed[12] || keyPressed[14]);
      carsAI.accelerating = menuActive ? false : (keyPressed[3]
          || keyPressed[7] || keyPressed[6] || keyPressed[8]);
      carsAI.steeringLeft = menuActive ? false : (keyPressed[1]
          || keyPressed[9] || keyPressed[12] || keyPressed[6]);
      carsAI.steeringRight = menuActive ? false : (keyPressed[2]
          || keyPressed[11] || keyPressed[8] || keyPressed[14]);
    }

    if (menuActive) {
      carsAI.idleTicks = 10;
    }

    // Calculate frame rate from the last frame
    float instantFps = 1000.0f / (frameTimer.now() - lastTickTime);
    // Crossing a 200 ms boundary turns the samples gathered so far into measuredFps (fps times
    // ten) and starts a new window: frames 33 ms apart add 303 each, for an average of 30.3 fps.
    if (lastTickTime / 200 != frameTimer.now() / 200) {
      measuredFps = fpsSamples > 0 ? fpsAccum / fpsSamples : 0;
      fpsSamples = 0;
      fpsAccum = 0;
    }
    // Each sample is rounded to tenths of a frame per second.
    fpsAccum += (int) (instantFps * 10.0f + 0.5f);
    fpsSamples++;
    // Debug timing overrides both the instant and the averaged rate.
    if (debugTiming) {
      instantFps = 1.0f / debugFrameTime;
      measuredFps = (int) (instantFps * 10.0f);
    }

    // Measure time
    raceTime = 0;
    // During a pause raceTime stays at its value when the menu opened; once the race is over it
    // holds finishTime.
    if (carsAI.isRaceRunning()) {
      if (raceClockRunning) {
        raceTime = (menuActive ? pauseStartTime - raceStartTime
            - timeOffset : tickTime - raceStartTime - timeOffset);
      }
    }
    else {
      raceTime = finishTime;
    }
    try {
      // CarsAI gets the averaged rate once one exists, runs the race only while the clock runs and
      // no menu is open (or the confirm dialog after the race), and takes the current camera and
      // race time.
      carsAI
          .tick(
              cameraIndex,
              measuredFps != 0 ? measuredFps / 10.0f : instantFps,
              raceClockRunning
                  && (!menuActive || confirmOpen && !carsAI.isRaceRunning()),
              menuActive || resultsShown || App.save.musicLevel == 0,
              raceTime, !cameraLocked);
    } catch (Throwable T) {
      Log.error("active.tick(gfx) carsAI.tick", T);
    }

    // The horizon is drawn higher for cameras 0, 1 and 3 than for camera 2; other cameras use 0.
    float horizontBitmapHeight = 0.0f;

    // Horizont displacement according to camera
    switch (cameraIndex) {
      case 0:
        horizontBitmapHeight = 8.0f;
        break;
      case 1:
        horizontBitmapHeight = 8.0f;
        break;
      case 2:
        horizontBitmapHeight = 7.0f;
        break;
      case 3:
        horizontBitmapHeight = 8.0f;
        break;
    }

    try {
      Graphics oldGraphics = Log.graphics;

      Log.graphics = backBuffer.getGraphics();
      if (!lowDetail) {
        app.drawHorizon(horizontBitmapHeight);
      }
      Log.graphics = oldGraphics;
    } catch (Throwable T) {
      Log.error("active.tick(gfx) drawHorizont", T);
    }

    // Cameras 0 and 3 reserve 15 pixels at the top for the panel.
    int hudHeight = cameraIndex != 0 && cameraIndex != 3 ? 0 : 15;

    // On a 160-high screen the viewport starts at 15 and is 145 high; on a 176-high screen 161 is
    // above 160, so it starts at 0 and is 160 high.
    if (160 >= (App.screenHeight - hudHeight)) {
      App.viewportY = hudHeight;
      App.viewportHeight = App.screenHeight - hudHeight;
    }
    else {
      App.viewportY = 0;
      App.viewportHeight = 160;
    }

    // Link buffer to 3D accelerator
    try {
      // The back buffer is bound so everything below up to releaseTarget renders into it.
      App.graphics3d.bindTarget(backBuffer.getGraphics());
    } catch (Throwable T) {
      Log.error("active.tick(gfx) app.gfx3d.bindTarget( g )",
          T);
    }

    try {
      // The viewport is set before clearing so only the 128-wide area is affected.
      App.graphics3d.setViewport(App.viewportX, App.viewportY,
          App.viewportWidth, App.viewportHeight);

      // Clear the 3D buffer with the world's background
      if (!lowDetail) {
        App.graphics3d.clear(App.world.getBackground());
      }

      // Setting the camera to render
      App.world.getActiveCamera().getTransformTo(App.world,
          cameraTransform);
      // The active camera's transform is fetched anew each frame because the rig follows the car.
      App.graphics3d.setCamera(App.world.getActiveCamera(),
          cameraTransform);

      // raceTime is the race clock without pauses, so collision animations are timed against
      // race time.
      updateSkidsAndCollision(raceTime);

      // The camera yaw must be updated before updateSceneryRange reads it.
      updateRollAndCamera(instantFps);

      updateSceneryRange();

    } catch (Throwable T) {
    }

    try {
      // Scenery around the player's segment is refreshed with the ranges chosen for the current
      // view.
      if (!lowDetail) {
        float[] carPosition = { 0.0f, 0.0f };
        float[] carOrientation = { 0.0f, 0.0f };
        carsAI.getLocation(carPosition, 0);
        carsAI.getDirection(carOrientation, 0);

        carManager.updateScenery(carsAI.getSegment(0),
            carsAI.getSegmentOffset(0), segmentsBehind, segmentsAhead);
        carManager
            .updateObjects(carPosition, carOrientation,
                MathUtil.max(segmentsBehind, segmentsAhead));
      }
    } catch (Throwable T) {
    }

    // update start lights
    updateStartLights(tickTime);
    // CarsAI takes the segment data that the scenery update just computed.
    carsAI.currentSegment = this.carManager.currentSegment;
    carsAI.segmentOffset = this.carManager.segmentOffset;

    // steering damping
    if (this.steerLeftAmount <= 0) {
      this.steerLeftAmount = 0;
    }
    else {
      // Steering totals decay by 1 per frame, so a single press fades after a few frames.
      this.steerLeftAmount -= 1;
    }
    if (this.steerRightAmount <= 0) {
      this.steerRightAmount = 0;
    }
    else {
      this.steerRightAmount -= 1;
    }

    // Effects and start lights are drawn while the 3D target is still bound.
    if (!lowDetail)
      carsAI.updateEffects();
    if (startLightsOn && !lowDetail)
      drawStartLights(g);

    // Unmount the buffer 3D accelerator
    try {
      // The target is released before the back buffer is copied to the screen.
      App.graphics3d.releaseTarget();
    } catch (Throwable T) {
      Log.error("active.tick(gfx) releaseTarget", T);
    }

    // The 3D view is copied first so the overlay, cockpit, HUD and menus are drawn over it.
    g.drawImage(backBuffer, 0, 0, 0);

    paintOverlay(g);

    // While racing: cockpit, steering hint, HUD and the finish check; after the race: the results
    // state.
    if (carsAI.isRaceRunning()) {
      drawCockpit(g);
      if (!menuActive)
        drawSteeringHint();
      if (!lowDetail)
        drawHud(raceTime);
      // Crossing the last lap line finishes the race on this frame.
      if (carsAI.getLap(0) > lapCount) {
        finishRace(raceTime);
      }
    }
    else {
      drawRaceState(g, tickTime);
    }
    if (menuActive)
      drawMenuPanel();

    // Stored for the next frame's frame-rate measurement.
    lastTickTime = tickTime;
  }

  // Resets application flags
  public final void resetFlags() {
    // Clears the exit request and the new-record flag.
    this.exitRequested = false;
    newRecord = false;
  }

  /**
   * Readjusts application state and starts the scene.
   */
  public final void reset() {
    // Prepares the scene for display: smoothing state cleared, keys released, timer resumed and
    // the scene unsuspended.
    this.prevSpeed = 0;
    this.prevAccel = 0;

    // Index 0 is not cleared here; updateRollAndCamera overwrites it on the next frame.
    for (int i = headingHistory.length - 1; i > 0; i--) {
      headingHistory[i] = 0;
    }

    roll = 0;

    resetFlags();

    app.onStart();
    for (int i = 20 - 1; i >= 0; i--) {
      keyPressed[i] = false;
    }
    frameTimer.resume();
    suspended = false;

    // Taking the time after resume keeps the first frame's frame-rate sample from spanning the
    // suspended period.
    lastTickTime = frameTimer.now();
  }

  /**
   * Responsible for pausing the race.
   */
  public final void pauseRace() {
    // The frame timer stops, so render draws only the overlay until it is resumed.
    frameTimer.pause();

    // The pause menu opens only if the race is running and no menu is open.
    if (carsAI != null) {
      if (!menuActive && carsAI.isRaceRunning()) {
        openMenu();
      }
      // The engine flag is cleared whenever the cars exist.
      carsAI.engineRunning = false;
    }
  }

  /**
   * draws the wrong way sign or the steering prompt
   */
  public final void drawSteeringHint() {
    int frameIndex = 0;
    float angle = 0.0f;

    // The wrong-way sign takes priority over the steering hint.
    if (carsAI.isWrongWay() && !lowDetail) {
      this.app.drawImage(wrongWayImage, App.screenWidth / 2 - 27, 80);
      return;
    }
    // Angles pick icon frames: above 30 gives 1, 15 to 30 gives 3, 5 to 15 gives 5; the negative
    // side uses 6, 4 and 2, so -20 gives 4; within ±5 nothing is drawn.
    angle = carsAI.getSteeringAngle();

    if (angle > 30.0f) {
      frameIndex = 1;
    }
    else if (angle > 15.0f) {
      frameIndex = 3;
    }
    else if (angle > 5.0f) {
      frameIndex = 5;
    }
    else if (angle < -5.0f) {
      if (angle >= -15.0f) {
        frameIndex = 6;
      }
      else if (angle >= -30.0f) {
        frameIndex = 4;
      }
      else {
        frameIndex = 2;
      }
    }
    else {
      return;
    }

    if (!lowDetail)
      app.drawCell(App.screenWidth / 2, 35, rotateIconsImage, 22, frameIndex);
  }

  /**
   * Renders the start lights overlay.
   */
  public final void drawStartLights(Graphics g) {
    // The start lights render into a small 64x40 viewport at y 25 of the bound back buffer.
    App.graphics3d.setViewport(0, 25, 64, 40);
    App.graphics3d.render(lighterWorld);
  }

  /**
   * Updates the driver roll and the camera orientation.
   */
  public final void updateRollAndCamera(float fps) {
    float accel = 0;
    float smoothedAccel = 0;

    // History shifts down one place so index 0 can take this frame's heading.
    for (int i = headingHistory.length - 1; i > 0; i--) {
      headingHistory[i] = headingHistory[i - 1];
    }

    headingHistory[0] = carsAI.getHeading(0);

    // Speed change per frame, smoothed as the current change plus half the previous one: 0.02
    // after 0.01 gives 0.025.
    accel = (carsAI.getSpeed(0) - prevSpeed);
    smoothedAccel = (2 * accel + prevAccel) / 2;

    // The smoothed value is clamped to ±2.
    if (MathUtil.abs(smoothedAccel) > 2f) {
      if (smoothedAccel > 0) {
        smoothedAccel = 2f;
      }
      else
        smoothedAccel = -2f;
    }
    prevAccel = accel;
    prevSpeed = carsAI.getSpeed(0);

    // Roll changes only once the lights are out; the first pedal sets it to ±0.6.
    if (raceClockRunning) {
      if (roll == 0) {
        if (carsAI.braking) {
          roll = -0.6f;
        }
        if (carsAI.accelerating) {
          roll = 0.6f;
        }
      }

      // Negative roll deepens by 0.6 per frame while braking with changing speed and otherwise
      // returns by 0.4.
      if (roll < 0) {
        roll += carsAI.braking && MathUtil.abs(accel) > 0.0001f ? -0.6f
            : 0.4f;
      }

      // Positive roll grows by 0.6 per frame while accelerating and otherwise falls by 0.4.
      if (roll > 0) {
        roll += carsAI.accelerating ? 0.6f : -0.4f;
      }

    }
    // Roll is kept within ±3.
    if (roll > 3.0f) {
      roll = 3f;
    }
    if (roll < -3.0f) {
      roll = -3f;
    }

    float yaw = 0;

    // move camera according to car orientation
    switch (cameraIndex) {
      // Camera 1 shifts its camera along its axis with acceleration and roll, the roll term scaled
      // by speed up to 0.5, then falls through to the heading average.
      case 1: {
        // inclination
        float trans = -smoothedAccel / 20.0f
        -0.235f
        - roll / 50.0f
        * MathUtil.min(0.5f, carsAI.getSpeed(0))
        -0.1f;

        ((Group)this.cameraRig.getChild(cameraIndex)).getChild(0)
        .setTranslation(trans, 0.0f, 0.1f);
      }
      // falls through: average the heading change
      case 4: {
        // Heading differences are wrapped into -180..180 before averaging: headings 2, 358, 354
        // (newest first) give -4 and -4, so yaw is -4.
        float headingDiff = 0;
        for (int i = 0, n = headingHistory.length - 1; i < n; i++) {
          headingDiff = (headingHistory[i + 1] - headingHistory[i]);
          if (headingDiff > 180) {
            headingDiff -= 360;
          }
          if (headingDiff < -180) {
            headingDiff += 360;
          }
          yaw += headingDiff;
        }
        yaw /= (headingHistory.length - 1);

      }
        break;
      // Camera 2 orbits at 90 degrees per second: at 30 fps it turns 3 degrees per frame.
      case 2:
        // rotate camera around the car
        yaw = getCameraYaw()
        + (90.0f / fps);
        if (yaw >= 360.0f) {
          yaw -= 360.0f;
        }
        break;

    }

    // Cameras without a case get yaw 0.
    setCameraYaw(yaw);

  }

  /**
   * automatical adding car
   * 
   * @param carBody
   *                world belonging to a specific model of car
   * @param carName
   *                car model's filename
   * @param texture
   *                filename of texture belonging to a specific model of
   *                car
   * @param scale
   *                size of car mesh
   */
  public final void addCarModel(final Group carBody, final String carName,
      final String texture, final float scale, final int modelLevel) {
    // Opponent model level; the player flag is always false here.
    buildCarModel(carBody, carName, texture, scale, false, modelLevel);
  }

  /**
   * automatically adding car model
   * 
   * @param root
   *                world belonging to whole car
   * @param carName
   *                car model's filename
   * @param texture
   *                filename of texture belonging to a specific model of
   *                car
   * @param scale
   *                size of car mesh
   * @param isPlayer
   *                whether the player's car is built
   * @param modelLevel
   *                which of the other cars' models is built (0-3)
   */
  public final void buildCarModel(final Group root, final String carName,
      final String texture, final float scale, final boolean isPlayer,
      final int modelLevel) {
    // Builds one car model under root: the player's model with skid marks and shadows, or one of
    // the opponents' models.
    Group carBuild = null;

    // Player path: load, scale, turn to face the track and shift slightly, then keep template and
    // mark groups.
    if (isPlayer) {
      carBuild = (Group) ImageLoader.loadModel(carName);
      carBuild.setScale(scale, scale, scale);

      // Rotates about z by nearly 180 degrees and shifts 0.015 along x; the opponent models use
      // the same placement.
      carBuild.setOrientation(179.9f, 0.0f, 0.0f, 1.0f);
      carBuild.translate(0.015f, 0.0f, 0.0f);

      // The first build keeps the body child as the template that opponent level 0 copies.
      boolean firstBuild = playerCarBody == null;
      if (firstBuild) {
        playerCarBody = (Group) carBuild.getChild(0);
      }
      Group group = new Group();

      Group carLittleCollision = (Group) ImageLoader.loadModel(
          "/cars/Car_collisionOne.m3g");
      // Child 3 is removed before child 2 is taken as the left skid marks; the index of child 2 is
      // unaffected.
      carBuild.removeChild(carBuild.getChild(3));

      rightSkidMarks = new Group();
      leftSkidMarks = (Group) carBuild.getChild(2);
      collisionShadow = (Group) ImageLoader.loadModel(
          "/cars/ShadowStrongCollision.m3g");

      carLittleCollision.setTranslation(0.0f, 0.0f, 0.0f);
      if (firstBuild) {
        // Removing child 1 only on the first build, after the marks were taken, keeps child 2
        // pointing at the marks.
        carBuild.removeChild(carBuild.getChild(1));
      }

      // The tree is group → [collision model → car, normalShadow, scaler → collisionShadow]; the
      // scaler scales the crash shadow in x and z only.
      normalShadow = new Group();
      Group shadowScaler = new Group();
      shadowScaler.setScale(scale, 1.0f, scale);
      shadowScaler.translate(0.03f, 0, 0.0f);
      shadowScaler.addChild(collisionShadow);

      // The whole player group and all marks and the crash shadow start hidden.
      carLittleCollision.addChild(carBuild);
      group.addChild(carLittleCollision);
      group.addChild(normalShadow);
      group.addChild(shadowScaler);

      group.setRenderingEnable(false);

      leftSkidMarks.setRenderingEnable(false);
      rightSkidMarks.setRenderingEnable(false);
      collisionShadow.setRenderingEnable(false);

      root.addChild(group);

    }
    else {
      switch (modelLevel) {
        // Level 0 copies the template each call and makes the copy the new template, so the next
        // car copies this one.
        case 0:
          // this is actually a copy of the player car
          playerCarBody = (Group) playerCarBody.duplicate();

          // Only before model A exists: the copy is placed like the player's car and the shared
          // textured appearance is built.
          if (carModelA == null) {
            playerCarBody.setScale(scale, scale, scale);

            playerCarBody.setOrientation(179.9f, 0.0f, 0.0f, 1.0f);
            playerCarBody.translate(0.015f, 0.0f, 0.0f);

            // The texture replaces the surface color when applied to the body's first submesh.
            carAppearance = new Appearance();

            carTexture = new Texture2D(new Image2D(Image2D.RGB,
                ImageLoader.loadImage(texture)));

            carTexture.setBlending(Texture2D.FUNC_REPLACE);
            carAppearance.setTexture(0, carTexture);

            if (texture != "") {
              ((Mesh) playerCarBody.getChild(0)).setAppearance(0,
                  carAppearance);
            }
          }

          carBuild = new Group();
          carBuild.addChild(playerCarBody);

          // Each level-0 opponent gets its own copy of the player's normalShadow group.
          carBuild.addChild((Group) normalShadow.duplicate());

          break;
        case 1:
          // Models A, B and C are loaded once and duplicated for later cars; model A's meshes take
          // the appearance built at level 0, so level 0 must run first.
          if (carModelA == null) {
            carBuild = (Group) ImageLoader.loadModel(carName);

            carModelA = carBuild;
            carBuild.setScale(scale, scale, scale);

            carBuild.setOrientation(179.9f, 0.0f, 0.0f, 1.0f);
            carBuild.translate(0.015f, 0.0f, 0.0f);

            // Named meshes found by their user ids receive the shared appearance on each submesh.
            if (texture != "") {
              ((Mesh) carModelA.find(789383664)).setAppearance(0,
                  carAppearance);
              ((Mesh) carModelA.find(789383664)).setAppearance(1,
                  carAppearance);
              ((Mesh) carModelA.find(789383664)).setAppearance(2,
                  carAppearance);

              ((Mesh) carModelA.find(49390201)).setAppearance(0,
                  carAppearance);
              ((Mesh) carModelA.find(49390201)).setAppearance(1,
                  carAppearance);

              ((Mesh) carModelA.find(731243014)).setAppearance(0,
                  carAppearance);
              ((Mesh) carModelA.find(731243014)).setAppearance(1,
                  carAppearance);

              ((Mesh) carModelA.find(878731720)).setAppearance(0,
                  carAppearance);
              ((Mesh) carModelA.find(878731720)).setAppearance(1,
                  carAppearance);

              ((Mesh) carModelA.find(340630007)).setAppearance(0,
                  carAppearance);
              ((Mesh) carModelA.find(340630007)).setAppearance(1,
                  carAppearance);
            }
          }
          else
            carBuild = (Group) carModelA.duplicate();

          break;
        case 2:
          // Model B is placed like the others, then its scale is replaced by 1, 2.4 and 1.5.
          if (carModelB == null) {
            carBuild = (Group) ImageLoader.loadModel(carName);

            carModelB = carBuild;
            carBuild.setScale(scale, scale, scale);

            carBuild.setOrientation(179.9f, 0.0f, 0.0f, 1.0f);
            carBuild.translate(0.015f, 0.0f, 0.0f);

            // setScale replaces the uniform scale set a few lines earlier rather than combining
            // with it.
            carBuild.setScale(1.0f, 2.4f, 1.5f);

          }
          else
            carBuild = (Group) carModelB.duplicate();

          break;
        case 3:
          if (carModelC == null) {
            carBuild = (Group) ImageLoader.loadModel(carName);

            carModelC = carBuild;
            carBuild.setScale(scale, scale, scale);

            carBuild.setOrientation(179.9f, 0.0f, 0.0f, 1.0f);
            carBuild.translate(0.015f, 0.0f, 0.0f);

            carBuild.setScale(1.0f, 2.4f, 1.5f);

          }
          else
            carBuild = (Group) carModelC.duplicate();

          break;
      }

      // Every opponent model starts hidden; root collects one body per model level.
      carBuild.setRenderingEnable(false);
      root.addChild(carBuild);
    }
  }

  /**
   * Draws a pre-rendered wheel; negative angles are drawn mirrored.
   */
  public final void drawWheel(Graphics g, int x, int y, float RPM, float angle) {
    Image rim = null;

    // Negative angles use the frame for the positive angle, drawn mirrored; no frame means nothing
    // is drawn.
    if (angle >= 0) {
      if ((rim = wheelRenderer.getFrame(angle, RPM)) != null) {
        if (!lowDetail) {
          g.drawImage(rim, x, y, 0);
        }
        else {
          g.drawImage(rim, 1000, 1000, 0);
        }
      }
    }
    else {
      if ((rim = wheelRenderer.getFrame(-angle, RPM)) != null) {
        if (!lowDetail) {
          g
              .drawRegion(rim, 0, 0, rim.getWidth(), rim.getHeight(),
                  Sprite.TRANS_MIRROR, x, y, 0);
        }
        else {
          g
              .drawRegion(rim, 0, 0, rim.getWidth(), rim.getHeight(),
                  Sprite.TRANS_MIRROR, 1000, 1000, 0);

        }
      }
    }
  }

  /**
   * Fills the screen area outside the 128 pixel wide view.
   */
  public final void drawBorders(Graphics g) {
    // Fills the screen outside the centred 128-pixel view with grey.
    if (!lowDetail) {

      if (160 < App.screenHeight) {

        g.setColor(0xFF444444);
        g.fillRect(0, 0, App.screenWidth, 0);
        g.fillRect(0, App.screenHeight, App.screenWidth, 0);

      }
      // Only screens wider than 128 pixels have side strips: the left strip ends at the view, the
      // right one starts after it.
      if (App.screenWidth > 128) {

        g.setColor(0xFF444444);
        g.fillRect(0, 0, App.screenWidth / 2 - 128 / 2,
            App.screenHeight);
        g.fillRect(
            App.screenWidth / 2 + 128 / 2, 0,
            App.screenWidth, App.screenHeight);

      }

    }
  }

  // Draws the cockpit (body parts, wheels, driver), the panels and the
  // mirrors.
  public final void drawCockpit(Graphics g) {
    // Camera 0 draws the full cockpit, camera 3 only panels and needle, camera 1 skips to the top
    // panel and mirrors, and cameras 2 and 4 draw only the borders.
    boolean borderSet = false;
    panels: {
      switch (cameraIndex) {
        case 0: {
          // Roll moves the cockpit down: roll 3 gives an offset of 4, roll -3 gives 0, raised to
          // the minimum of 1.
          int suspOffset = (int) ((roll / 1.5f) + 2.5f);
          if (suspOffset < 1)
            suspOffset = 1;
          // Suspension values are scaled to pixels and lift each wheel and its body half.
          int susp = (int) (carsAI.suspension[1] * 1000);
          int susp2 = (int) (carsAI.suspension[0] * 1000);
          int x = App.screenWidth / 2;
          int y = App.screenHeight - 18 + suspOffset + 15;
          if (!lowDetail)
            app.drawImage(this.carBodyPart4Image, x - 49, y - 50);
          int centerXOffset = x - this.wheelRenderer.width / 2;
          int centerYOffset = y - this.wheelRenderer.height / 2 - 31;
          float wheelSpin = this.carsAI.getWheelSpeed() / 2.0f;

          float wheelAngle = carsAI.getWheelAngle();
          // Each wheel is drawn once, before the body parts when turned one way and after them
          // otherwise; at 0 degrees both go before and sit behind.
          if ((int) (wheelAngle - 13 + 360) % 360 > 180) {
            this.drawWheel(g, centerXOffset - 57, centerYOffset
                - susp, wheelSpin, wheelAngle - 18);
          }
          if ((int) (wheelAngle + 13 + 360) % 360 < 180) {
            this.drawWheel(g, centerXOffset + 57, centerYOffset
                - susp2, wheelSpin, wheelAngle + 18);
          }

          // pedalsOffset is 6 within 18 degrees of straight and 4 within 5 degrees, otherwise 0;
          // it crops the body tile and shifts its source.
          int pedalsOffset = ((wheelAngle < 18 || wheelAngle > 342) ? 6 : 0);
          if (wheelAngle < 5 || wheelAngle > 355)
            pedalsOffset = 4;
          if (!lowDetail)
            app.drawTileOffset(x - 33 - 20 + pedalsOffset, y - 35
                - (int) ((susp / 2.5f) + 0.5f),
                carBodyPart3aImage,
                20 - pedalsOffset, 0, 14, 0, pedalsOffset, 0);

          pedalsOffset = ((wheelAngle > -18) || wheelAngle < -342) ? 6 : 0;
          if (wheelAngle > -5 || wheelAngle < -355)
            pedalsOffset = 4;
          if (!lowDetail)
            app.drawTile(x + 33, y - 35 - (int) ((susp2 / 2.5f) + 0.5f),
                carBodyPart3bImage, 20 - pedalsOffset, 0, 14, 0);

          // Second pass for the wheels that belong in front of the body parts.
          if ((int) (wheelAngle - 13 + 360) % 360 < 180) {
            this.drawWheel(g, centerXOffset - 57, centerYOffset
                - susp, wheelSpin, wheelAngle - 18);
          }
          if ((int) (wheelAngle + 13 + 360) % 360 > 180) {
            this.drawWheel(g, centerXOffset + 57, centerYOffset
                - susp2, wheelSpin, wheelAngle + 18);
          }
          // Steering times speed, with speed counted as at least 0.5, chooses a driver pose from
          // -4 to 4 at thresholds 3, 5, 7 and 9.
          float driverAngleSpan = carsAI.getWheelAngle()
              * MathUtil.max(0.5f, carsAI.getSpeed(0));

          int index = 0;
          if (driverAngleSpan > 9) {
            index = 4;
          }
          else if (driverAngleSpan > 7) {
            index = 3;
          }
          else if (driverAngleSpan > 5) {
            index = 2;
          }
          else if (driverAngleSpan > 3) {
            index = 1;
          }
          else if (driverAngleSpan >= -3) {
            index = 0;
          }
          else if (driverAngleSpan >= -5) {
            index = -1;
          }
          else if (driverAngleSpan >= -7) {
            index = -2;
          }
          else if (driverAngleSpan >= -9) {
            index = -3;
          }
          else {
            index = -4;
          }
          // The pose moves one step per frame toward the target, so going from 0 to 4 takes four
          // frames.
          if (index != this.driverPose) {
            if (index - this.driverPose > 0) {
              index = this.driverPose + 1;
            }
            else {
              index = this.driverPose - 1;
            }
          }
          // Poses -4..4 map row-major onto a 3x3 tile grid: pose 0 is the middle tile (1, 1), pose
          // -4 the top-left.
          int indexI = (index + 4) / 3;
          int indexJ = (index + 4) % 3;
          this.driverPose = index;
          if (!lowDetail)
            app.drawTile(x - 25, y - 43, driverImage, 50, indexJ, 44, indexI);
          else
            app.drawTile(1000, 1000, driverImage, 50, indexJ, 44, indexI);

          break;
        }
        case 1:
          // Camera 1 leaves the labelled block, skipping the side panels and needle.
          break panels;
        case 2:
        // Cameras 2 and 4 show no cockpit and no mirrors.
        case 4:
          drawBorders(g);
          return;
        case 3:
          break;
        default:
          return;
      }

      // panels and speed needle for cameras 0 and 3
      if (!lowDetail) {
        // Borders are drawn here so they are not drawn again below.
        drawBorders(g);
        borderSet = true;
        app.drawImage(this.panelBottomImage, 0, App.screenHeight - 18);
        app.drawImage(panelSpeedImage, App.screenWidth - 44,
            App.screenHeight - 18 - 29);
      }
      // The needle turns from -20 degrees over 140 degrees of rpm: rpm 0.5 gives 50 degrees, 20
      // pixels long.
      float angle = -20.0f + 140.0f * (carsAI.getRpm());
      float centerX = App.screenWidth - 14.5f;
      float centerY = App.screenHeight - 17.5f;
      float vX = 20.0f * MathUtil.cos(angle * 0.017453292f);
      float vY = 20.0f * MathUtil.sin(angle * 0.017453292f);
      if (!lowDetail) {
        // A black copy one pixel lower is drawn under the red needle.
        g.setColor(0x000000);
        g.drawLine((int) (centerX - vX), (int) (centerY - vY) + 1,
            (int) centerX, (int) centerY + 1);
        g.setColor(0xff0000);
        g.drawLine((int) (centerX - vX), (int) (centerY - vY),
            (int) centerX, (int) centerY);
      }
    }

    // The top panel is drawn for every camera that reaches here.
    if (!lowDetail) {
      if (!borderSet)
        drawBorders(g);
      app.drawImage(this.panelTopImage, 0, 0);
    }

    // Mirrors show only while racing, heading the right way and without a menu.
    if (!carsAI.isWrongWay() && !menuActive
        && carsAI.isRaceRunning()) {
      // draw CarMirrors clipped to the mirror rectangle
      int[] damage = {
          0, 0
      };
      // Each side's damage level 1 to 3 picks the clip height and the source offset within the
      // mirror image.
      carsAI.getMirrorDamage(damage);

      int rectangleHeight = 0;
      int rectangleOffset = 0;
      int yPoint = 0;
      int MIRROR_WIDTH = 32;

      // Level 1 clips 10 pixels from the top of the image, level 2 13 pixels from offset 10, level
      // 3 14 pixels from offset 23, centred vertically in the viewport.
      if (damage[0] > 0) {
        switch (damage[0]) {
          case 3:
            rectangleHeight = 14;
            rectangleOffset = 23;
            break;
          case 2:
            rectangleHeight = 13;
            rectangleOffset = 10;
            break;
          case 1:
            rectangleHeight = 10;
            rectangleOffset = 0;
            break;
        }
        yPoint = App.viewportY
            + (App.viewportHeight - rectangleHeight)
            / 2;
        if (!lowDetail) {
          // Clipping shows only the chosen band of the image; the clip is then reset to the full
          // screen.
          g.setClip(App.viewportX, yPoint, MIRROR_WIDTH,
              rectangleHeight);
          g.drawImage(mirrorImage, App.viewportX,
              yPoint - rectangleOffset, 0);
          g.setClip(0, 0, App.screenWidth, App.screenHeight);
        }
      }
      if (damage[1] > 0) {
        switch (damage[1]) {
          case 3:
            rectangleHeight = 14;
            rectangleOffset = 23;
            break;
          case 2:
            rectangleHeight = 13;
            rectangleOffset = 10;
            break;
          case 1:
            rectangleHeight = 10;
            rectangleOffset = 0;
            break;
        }

        yPoint = App.viewportY
            + (App.viewportHeight - rectangleHeight)
            / 2;
        if (!lowDetail) {
          // The right mirror sits at the viewport's right edge.
          g.setClip(App.viewportX + App.viewportWidth
              - MIRROR_WIDTH, yPoint, MIRROR_WIDTH,
              rectangleHeight);
          g.drawImage(mirrorImage, App.viewportX + App.viewportWidth
              - MIRROR_WIDTH, yPoint
              - rectangleOffset, 0);
          g.setClip(0, 0, App.screenWidth, App.screenHeight);
        }
      }
    }
  }

  /**
   * Switches the active camera.
   */
  public final void setCamera(int i) {
    // The camera is the first child of the rig group at index i, so indices must be 0 to 4.
    cameraIndex = i;
    App.world.setActiveCamera((Camera)
        ((Group) this.cameraRig.getChild(cameraIndex))
            .getChild(0));

    // Camera 2 restarts its orbit from yaw 0.
    if (cameraIndex == 2) {
      setCameraYaw(0.0f);
    }
  }

  /**
   * indicate orientation of camera group
   * 
   * @param yaw
   *                angle of orientation
   */
  public final void setCameraYaw(final float yaw) {
    // Rotates the active camera group about the z axis.
    cameraRig.getChild(cameraIndex)
        .setOrientation(yaw, 0, 0, 1.0f);
  }

  /**
   * return orientation angle of the active camera group.
   */
  public final float getCameraYaw() {
    // Returns the angle part of the group's axis-angle orientation, so it is a yaw only while the
    // group is rotated about z.
    final float[] orientationRig = { 0, 0, 0, 0 };
    cameraRig.getChild(cameraIndex)
        .getOrientation(orientationRig);
    return orientationRig[0];
  }

  /**
   * Initialize the 3D scene, the cameras and the track data.
   */
  public final void initScene() {
    // Resets per-race view and pause state and loads the track; the cameras are built only once.
    trackGroup = new Group();
    App.world.addChild(trackGroup);
    steerLeftAmount = steerRightAmount = 0;
    cameraTransform = new Transform();
    fpsAccum = fpsSamples = measuredFps = 0;
    roll = 0;
    frameCounter = 0;
    menuActive = false;
    quitDialogOpen = false;
    timeOffset = 0;
    // Cameras are built on the first call only and reused for later races.
    if (cameraRig == null) {
      // Main and hood cameras use the screen height minus 30 for their aspect ratio.
      int dotScreenY = App.screenHeight - 30;

      mainCamera = new Camera();
      camFov = 57.0f;
      mainCamera.setPerspective(camFov,
          (float) App.screenWidth / dotScreenY, 0.05f, 8.0f);

      // Main and hood cameras share these placement values.
      camOffsetX = -0.025f;
      camOffsetZ = 0.05f;
      mainCamera.translate(camOffsetX, 0, camOffsetZ);

      mainCamera.setOrientation(-90.0f, 0.0f, 0.0f, 1.0f);
      camRotation = -88.0f;
      mainCamera.preRotate(camRotation, 0.0f, 1.0f, 0.0f);
      mainCameraGroup = new Group();
      mainCameraGroup.addChild(mainCamera);

      rearCamera = new Camera();
      rearCamera.setPerspective(57.0f, (float) App.screenWidth
          / App.screenHeight, 0.05f, 8.0f);
      rearCamera.translate(-0.3f, 0, 0.125f);
      rearCamera.setOrientation(-90.0f, 0.0f, 0.0f, 1.0f);
      rearCamera.preRotate(-88.0f, 0.0f, 1.0f, 0.0f);
      rearCameraGroup = new Group();
      rearCameraGroup.translate(0.1f, 0, 0.0f);
      rearCameraGroup.addChild(rearCamera);

      sideCamera = new Camera();
      sideCamera.setPerspective(47.0f, (float) App.screenWidth
          / App.screenHeight, 0.5f, 5.0f);
      sideCamera.translate(-0.8f, 0, 1.5f);
      sideCamera.setOrientation(-90.0f, 0.0f, 0.0f, 1.0f);
      sideCamera.preRotate(-45.0f, 0.0f, 1.0f, 0.0f);
      sideCameraGroup = new Group();
      sideCameraGroup.addChild(sideCamera);

      int dotScreenX = App.screenWidth;
      dotScreenY = App.screenHeight;
      Camera tCamera = new Camera();
      tCamera.setPerspective(57.0f, (float) dotScreenX
          / dotScreenY, 0.05f, 7.0f);
      tCamera.translate(-0.25f, 0, 0.08f);
      tCamera.setOrientation(-90.0f, 0.0f, 0.0f, 1.0f);
      tCamera.preRotate(-79.0f, 0.0f, 1.0f, 0.0f);
      topCameraGroup = new Group();
      topCameraGroup.addChild(tCamera);

      dotScreenY = App.screenHeight - 30;
      Camera hCamera = new Camera();
      hCamera.setPerspective(camFov, (float) dotScreenX
          / dotScreenY, 0.05f, 8.0f);
      hCamera.translate(camOffsetX, 0, camOffsetZ);
      hCamera.setOrientation(-90.0f, 0.0f, 0.0f, 1.0f);
      hCamera.preRotate(camRotation, 0.0f, 1.0f, 0.0f);
      hoodCameraGroup = new Group();
      hoodCameraGroup.addChild(hCamera);

      // camera rig; child order is the camera index
      cameraRig = new Group();
      // Child order is the camera index: 0 main, 1 rear, 2 top, 3 hood, 4 side group.
      cameraRig.addChild(mainCameraGroup);
      cameraRig.addChild(rearCameraGroup);
      cameraRig.addChild(topCameraGroup);
      cameraRig.addChild(hoodCameraGroup);
      cameraRig.addChild(sideCameraGroup);
    }
    // The track is loaded for the chosen slot on every call.
    carManager = new CarManager(app);
    carManager.load(trackSlot);

    // Closes any menu left from a previous race.
    resumeRace();
  }

  /**
   * initialization of wheels
   */
  public final void initWheels() {
    // The renderer is built once and kept across races.
    if (this.wheelRenderer != null) {
      return;
    }

    // angs holds 0 and 22.5, angs2 holds 0, 45, 90 and 135; both are passed with their counts 2
    // and 4.
    float step = 22.5f;
    float step2 = 45.0f;

    float[] angs = new float[2];
    float[] angs2 = new float[4];

    for (int i = 0; i < 2; i++) {
      angs[i] = step * i;
    }
    for (int i = 0; i < 4; i++) {
      angs2[i] = step2 * i;
    }
    // Wheel frames are 44x44 pixels.
    this.wheelRenderer = new WheelRenderer(this.app, 44, 44, 0);

    Node wheelModel = (Node) ImageLoader.loadModel(
        "/cars/csr_wheel.m3g");
    // The wheel model is turned to face a fixed narrow camera (9 degree field of view) placed in
    // front of it.
    wheelModel.setOrientation(-90.0f, 0, 1.0f, 0);
    wheelModel.preRotate(180.0f, 0.0f, 0.0f, 1.0f);

    Group wheelGroup = new Group();
    wheelGroup.addChild(wheelModel);

    Camera camera = new Camera();
    camera.setPerspective(9.0f, 1.0f, 0.001f, 1.0f);
    camera.setOrientation(79.0f, 1.0f, 0.0f, 0.0f);
    camera.setTranslation(0.0f, -0.2f, 0.039f);

    this.wheelRenderer.init(wheelGroup, camera, camera,
        angs, angs2, 2, 4);
  }

  /**
   * Chooses the scenery update factors from the camera heading relative to
   * the track.
   */
  public final void updateSceneryRange() {

    // The camera's heading relative to the track is normalized to 0..360: heading 350, yaw 20 and
    // track 10 give 360, which becomes 0.
    float angle = this.getCameraYaw();
    angle = carsAI.getHeading(0) + angle -
        carsAI.getTrackHeading(0);

    while (angle >= 360.0f) {
      angle -= 360;
    }
    while (angle < 0.0f) {
      angle += 360;
    }

    float step = 5;
    float cameraRange = 0;
    float forwardRange = 0;

    // Each camera has its own range; subtracting the step of 5 always leaves at most 3, so
    // farRange is always 4.
    switch (cameraIndex) {
      case 0:
        cameraRange = 8;
        break;
      case 1:
        cameraRange = 8;
        break;
      case 2:
        cameraRange = 7;
        break;
      case 3:
        cameraRange = 8;
        break;
      case 4:
        cameraRange = 5;
        break;
    }

    forwardRange = cameraRange - step;

    float farRange = MathUtil.max(forwardRange, 4.0f);
    // Looking forward loads 1 segment behind and farRange ahead, sideways 5 each way, backward
    // farRange behind and 1 ahead.
    if (angle < 45 || angle >= 360 - 45) {
      segmentsBehind = 1.0f;
      segmentsAhead = farRange;
    }
    else if (angle >= 45 && angle < 180 - 45) {
      segmentsBehind = step;
      segmentsAhead = step;
    }
    else if (angle >= 180 - 45 && angle < 180 + 45) {
      segmentsBehind = farRange;
      segmentsAhead = 1.0f;
    }
    else if (angle >= 180 + 45 && angle < 360 - 45) {
      segmentsBehind = step;
      segmentsAhead = step;
    }

  }

  /**
   * Builds the car models and places the cars and start marks; returns
   * whether more cars are to be loaded.
   */
  public final boolean loadCars() {
    // Builds all car bodies on the first call and places one set of start marks per call; returns
    // true while the championship still needs more calls.
    int i = this.carsAI.carIndex;
    try {
      // Six bodies are built at once: the player's full model, and for each opponent four models,
      // from most to least detailed.
      if (carsGroup.getChildCount() == 0) {
        for (i = 0; i < 6; i++) {
          String carName = "";
          String texture = "";

          switch (i) {
            case 0:
              carName = "/cars/Car_KF_black.m3g";
              texture = "";
              break;
            case 1:
              carName = "/cars/Car_KF_red.m3g";
              texture = "/cars/lotus_red.png";
              break;
            case 2:
              carName = "/cars/Car_KF_red.m3g";
              texture = "/cars/lotus_red.png";
              break;
            case 3:
              carName = "/cars/Car_KF_red.m3g";
              texture = "/cars/lotus_red.png";
              break;
            case 4:
              carName = "/cars/Car_KF_red.m3g";
              texture = "/cars/lotus_red.png";
              break;
            case 5:
              carName = "/cars/Car_KF_red.m3g";
              texture = "/cars/lotus_red.png";
              break;
          }
          Group carBody = new Group();
          // Every car starts from the same normal model; only car 0 takes the player path.
          buildCarModel(carBody, "/cars/car_normal.m3g",
              texture, 0.88f, i == 0, 0);
          if (i != 0) {
            addCarModel(carBody, "/cars/car_light.m3g",
                texture, 0.88f, 1);
            addCarModel(carBody, carName, "", 0.88f, 2);
            addCarModel(carBody, "/cars/car_lightest.m3g", "",
                0.88f, 3);
          }
          // The camera rig rides on the player's car body.
          if (i == 0) {
            carBody.addChild(cameraRig);
          }
          carsGroup.addChild(carBody);
        }
        // i is restored to the current car index for placing the marks below.
        i = this.carsAI.carIndex;
      }

      // Cars are placed on the grid on every call using the saved grid settings.
      carsAI.placeCars(carManager.startPositions,
          App.save.gridSize, App.save.gridRow,
          App.save.gridColumn);
      // The start marks are loaded once and duplicated for each later car.
      if (this.skidMarkNode == null) {
        skidMarkNode = (Node) ImageLoader.loadModel(
            "/tracks/marks_start.m3g");
      }
      else {
        skidMarkNode = (Node) skidMarkNode.duplicate();
      }
      skidMarkNode.setScale(0.7f, 0.7f, 0.7f);

      // place the marks slightly ahead of the car
      float ratio2 = 0.1f;
      float[] pos = { 0.0f, 0.0f };
      float[] dir = { 0.0f, 0.0f };
      // The marks face car i's heading turned by 180 degrees, sit 0.1 along its direction and
      // 0.0035 above the ground.
      carsAI.getLocation(pos, i);
      carsAI.getDirection(dir, i);
      skidMarkNode.setOrientation(carsAI.getHeading(i) + 180f, 0.0f, 0.0f, 1.0f);
      skidMarkNode.setTranslation(pos[0] + ratio2 * dir[0], pos[1] + ratio2
          * dir[1], 0.0035f);

      App.world.addChild(skidMarkNode);

    } catch (Throwable T) {
      Log.error("active.tick(gfx) addcar", T);
    }

    // In championship more calls follow until the car index reaches 5; other modes finish after
    // one call.
    if (i < 5 && gameMode == 3) {
      return true;
    }
    else {
      /* finished loading phase */

      playerCarBody = null;
      // Templates and shared appearance are dropped once loading ends, then the round is reset.
      carModelA = null;
      carModelB = null;
      carModelC = null;
      carAppearance = null;
      carTexture = null;

      skidMarkNode = null;
      resetRound();
      return false;
    }
  }

  /**
   * Creates the cars and prepares the start sequence.
   */
  public final void startRace() {

    // Creates CarsAI for the loaded track and resets the start sequence; carsGroup survives across
    // races.
    if (carsGroup == null) {
      carsGroup = new Group();
    }
    // In championship the AI speed is difficulty times stage: difficulty 2 at stage 4 gives 1.1 ×
    // 1.1 = 1.21; other modes use 1.
    float speedModifier = gameMode == 3 ? difficultyMultipliers[App.save.difficulty]
        * speedMultipliers[App.save.currentStage]
        : 1.0f;

    this.carsAI = new CarsAI(this.carManager.pathPoints,
        this.carManager.pathDirections, carsGroup,
        this.carManager.pathLength,
        this.carManager.trackData, gameMode,
        App.aiSettings, speedModifier);

    // The cars join the world and camera 0 becomes active.
    App.world.addChild(carsGroup);

    setCamera(0);

    // The start-light world is loaded once.
    if (lighterWorld == null) {
      lighterWorld = (World) ImageLoader
          .loadModel("/hud/lighter.m3g");
    }
    // The clock stays stopped until the lights reach stage 7.
    raceClockRunning = false;
    collisionAnimStart = 0;
    lastLightStage = -1;
    startLightsOn = true;
    resultsShown = false;
    scoreValue = 0;
    timeOffset = 0;
    cameraLocked = false;

    // When hints are on, the first race opens the controls help, where back resumes, and the hint
    // flag is cleared and saved.
    if (App.save.hintsEnabled) {
      openMenu();
      helpShown = true;
      backResumesRace = true;
      App.save.hintsEnabled = false;
      app.saveProfile();
    }
    app.playSound(1, 2);
  }

  /**
   * responsible for move to pause state in the game
   */
  public final void openMenu() {
    // Opening only when closed keeps pauseStartTime at the moment the pause began.
    if (!menuActive) {
      confirmOpen = false;
      menuActive = true;
      pauseStartTime = frameTimer.now();
      menuSelection = 0;
    }
  }

  /**
   * responsible for move from pause state to active state in the game
   */
  public final void resumeRace() {
    // Closes every menu layer and adds the paused time to timeOffset: paused at 10000 and resumed
    // at 13000 adds 3000.
    menuActive = false;
    helpShown = false;
    quitDialogOpen = false;
    app.playSound(1, 2);
    timeOffset += frameTimer.now() - pauseStartTime;
  }

  public final void setSoundLevel(final int level) {
    app.setSoundLevel(level);
  }

  /**
   * Handles the select key in the menus.
   */
  public final void handleSelect() {
    // Quit dialog: entry 0 resumes then exits, entry 1 resumes.
    if (quitDialogOpen) {
      switch (this.menuSelection) {
        case 0:
          resumeRace();
          requestExit();
          break;
        case 1:
          resumeRace();
          break;
      }
    }
    else if (confirmOpen) {
      // Confirm dialog: entry 0 restarts the round, entry 1 returns to the results or pause menu
      // depending on whether the race still runs.
      confirmOpen = false;
      switch (this.menuSelection) {
        case 0:
          resetRound();
          break;
        case 1:
          resultsShown = !carsAI.isRaceRunning();
          menuActive = !resultsShown;
          if (menuActive) {
            break;
          }

          app.playSound(1, 3);
          break;
      }
      // The cursor returns to the entry that opened the dialog: pause entry 2 or results entry 1.
      if (menuActive) {
        menuSelection = 2;
      }
      else {
        menuSelection = 1;
      }
    }
    else if (helpShown) {
      // Select closes the help screen.
      helpShown = false;
      app.playSound(1, 2);
    }
    else {
      // Pause menu entries: 0 resume, 1 toggle sound, 2 restart confirm, 3 controls help, 4 quit
      // dialog.
      switch (this.menuSelection) {
        case 0:
          resumeRace();
          break;
        case 1:
          if (App.save.musicLevel > 0) {
            setSoundLevel(0);
          }
          else {
            setSoundLevel(3);
          }
          break;
        case 2:
          openConfirmDialog();
          this.backResumesRace = false;
          break;
        case 3:
          helpShown = true;
          backResumesRace = false;
          app.playSound(0, 2);
          break;

        case 4:
          quitDialogOpen = true;
          backResumesRace = false;
          this.menuSelection = 0;
          break;
      }
    }
  }

  /**
   * Reset the cars and the user interface for a new race.
   */
  public final void resetRound() {

    // The controls help that startRace opens before the first race stays open.
    if (!helpShown)
      resumeRace();
    // Cars go back to the grid before the timer and start sequence are reset.
    carsAI.reset();

    // Rewinding the timer to 0 makes the start lights and race clock count from a fresh time.
    frameTimer.setTime(0);

    lastTickTime = frameTimer.now();

    raceClockRunning = false;
    collisionAnimStart = 0;
    lastLightStage = -1;
    startLightsOn = true;
    // Cleared so the start lights wait for the next race tick.
    tickReady = false;
    resultsShown = false;

    scoreValue = 0;
    timeOffset = 0;
    cameraLocked = false;

    steerRightAmount = 0;
    steerLeftAmount = 0;
    prevSpeed = 0;
    prevAccel = 0;

    for (int i = headingHistory.length - 1; i > 0; i--) {
      headingHistory[i] = 0;
    }

    roll = 0;

    // Camera 0 is restored for the new start.
    setCamera(0);

    newRecord = false;
  }

  /**
   * Fills a rectangle with the tile image.
   */
  public final void fillTiledBackground(Graphics g, int left, int top,
      int width, int height, int scroll_ofs, int jump, boolean bordered,
      boolean isBlock, boolean vertical, boolean side) {
    // The caller's clip is saved and restored around the tiling.
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    int tileWidth = tileImage.getWidth();
    int tileHeight = tileImage.getHeight();

    // Tiles start at the rectangle's top-left and the clip crops the last row and column.
    g.setClip(left, top, width, height);
    for (int x = 0; x < width; x += tileWidth) {
      for (int y = 0; y < height; y += tileHeight) {
        g.drawImage(tileImage, left + x, top + y, 0);
      }
    }

    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Draw a menu entry.
   */
  public final void drawCenteredText(final String text, final int y,
      final boolean isFontBlue, boolean isFontUpgrade) {
    // Titles use the title font; a selected entry is drawn colored 3 pixels higher, others in the
    // normal font 4 pixels lower.
    if (isFontUpgrade) {
      app.drawTitle(text, y, UpgradeMenu.titleFont,
          0x00FFFFFF);
    }
    else if (isFontBlue) {
      app.drawColoredText(text, App.screenWidth / 2, y - 3, 4, 6, 0x00FFFFFF);
    }
    else {
      app.drawText(text, App.screenWidth / 2, y + 4, 4);
    }
  }

  public final int getLapCount() {

    // Championship races run 6 laps; every other mode runs 1.
    switch (gameMode) {
      case 3:
        return 6;
    }

    return 1;
  }

  public static final void toggleAppPause(App app) {
    // render returns early while app.paused is set.
    app.paused = !app.paused;
  }

  public final void onPointerPressed(int x, int y) {

    // A press only moves the highlight; the choice is committed when the pointer is released.
    if (!menuActive && !quitDialogOpen) {
      // On the results panel the title band is ignored and the two entries lie at y 94 to 109 and
      // 109 to 124.
      if (resultsShown) {
        int centerX = App.screenWidth / 2;
        int x20 = centerX - 64 + 7;
        int y20 = App.screenHeight - 5 - 145 + 3;
        int x21 = App.screenWidth - x20;
        int y21 = y20 + app.font.lineHeight;
        if ((x > x20 && x < x21) && (y > y20 && y < y21)) {
          return;
        }
        if ((x > x20 && x < x21) && (y > 94 && y < 109)) {
          this.menuSelection = 0;
          return;
        }
        if ((x > x20 && x < x21) && (y > 109 && y < 124)) {
          this.menuSelection = 1;
        }
      }
      return;
    }
    int centerX = App.screenWidth / 2;
    // Dialog entries lie at y 35 to 50 and 50 to 65, within the panel's horizontal span.
    if (quitDialogOpen || confirmOpen) {
      int x20 = centerX - 64 + 7;
      int y20 = App.screenHeight - 12 - 90 + 3;
      int x21 = App.screenWidth - x20;
      int y21 = y20 + app.font.lineHeight;
      if (!((x > x20 && x < x21) && (y > y20 && y < y21))) {
        if ((x > x20 && x < x21) && (y > 35 && y < 50)) {
          this.menuSelection = 0;
        }
        else if ((x > x20 && x < x21) && (y > 50 && y < 65)) {
          this.menuSelection = 1;
        }
      }
    }
    else if (!helpShown) {
      // seek for selected menu record
      int x20 = centerX - 64 + 7;
      // Pause menu entries are 15 pixels tall from y 35, matching the positions drawn by
      // drawMenuPanel.
      int y20 = App.screenHeight - 12 - 120 + 3;
      int x21 = App.screenWidth - x20;
      int y21 = y20 + app.font.lineHeight;
      if (!((x > x20 && x < x21) && (y > y20 && y < y21))) {
        if ((x > x20 && x < x21) && (y > 35 && y < 50)) {
          this.menuSelection = 0;
        }
        else if ((x > x20 && x < x21) && (y > 35 + 15 && y < 35 + 15 * 2)) {
          this.menuSelection = 1;
        }
        else if ((x > x20 && x < x21) && (y > 35 + 15 * 2 && y < 35 + 15 * 3)) {
          this.menuSelection = 2;
        }
        else if ((x > x20 && x < x21) && (y > 35 + 15 * 3 && y < 35 + 15 * 4)) {
          this.menuSelection = 3;
        }
        else if ((x > x20 && x < x21) && (y > 35 + 15 * 4 && y < 35 + 15 * 5)) {
          this.menuSelection = 4;
        }
      }
    }
  }

  public final void onPointerReleased(int x, int y) {

    // A release in the bottom strip acts as a softkey: the right half sends back (-7), the left
    // half select (-6).
    if (menuActive) {
      int centerX = App.screenWidth / 2;
      if (quitDialogOpen || confirmOpen) {
        int x20 = centerX - 64 + 7;
        // The strip is one font line tall and ends at y 99 for the dialogs.
        int y20 = 99 - app.font.lineHeight;
        int x21 = App.screenWidth - x20;
        int y21 = y20 + app.font.lineHeight;
        if ((x > x20 && x < x21) && (y > y20 && y < y21)) {
          if (x > centerX) {
            // back
            this.keyPressed(-7);
            this.keyReleased(-7);
          }
          else {
            // select
            this.keyPressed(-6);
            this.keyReleased(-6);
          }
        }
        else if ((x > x20 && x < x21)
            && (y > 35 && y < 65)) {
          // select
          this.keyPressed(-6);
          this.keyReleased(-6);
        }
      }
      else if (helpShown) {
        // On the help screen only the right half of its bottom strip works, sending back.
        int x20 = centerX - 68 + 7;
        int y20 = 149 - app.font.lineHeight;
        int x21 = App.screenWidth - x20;
        int y21 = y20 + app.font.lineHeight;
        if ((x > x20 && x < x21) && (y > y20 && y < y21) && x > centerX) {
          // back
          this.keyPressed(-7);
          this.keyReleased(-7);
        }
      }
      else {
        // Pause menu: the strip ends at y 129 and a release over the entries (y 35 to 110) selects
        // the highlighted one.
        int x20 = centerX - 64 + 7;
        int y20 = 129 - app.font.lineHeight;
        int x21 = App.screenWidth - x20;
        int y21 = y20 + app.font.lineHeight;
        if ((x > x20 && x < x21) && (y > y20 && y < y21)) {
          if (x > centerX) {
            // back
            this.keyPressed(-7);
            this.keyReleased(-7);
          }
          else {
            // select
            this.keyPressed(-6);
            this.keyReleased(-6);
          }
        }
        else if ((x > x20 && x < x21)
            && (y > 35 && y < 110)) {
          // select
          this.keyPressed(-6);
          this.keyReleased(-6);
        }
      }
      return;
    }
    // On the results panel a release on an entry sets the cursor and selects it at once.
    if (resultsShown) {
      int centerX = App.screenWidth / 2;
      int x20 = centerX - 64 + 7;
      int y20 = 147 - app.font.lineHeight;
      int x21 = App.screenWidth - x20;
      int y21 = y20 + app.font.lineHeight;
      if ((x > x20 && x < x21) && (y > y20 && y < y21)) {
        if (x > centerX) {
          // back
          this.keyPressed(-7);
          this.keyReleased(-7);
        }
        else {
          // select
          this.keyPressed(-6);
          this.keyReleased(-6);
        }
      }
      else if ((x > x20 && x < x21)
          && (y > 94 && y < 109)) {
        this.menuSelection = 0;
        this.keyPressed(-6);
        this.keyReleased(-6);
      }
      else if ((x > x20 && x < x21)
          && (y > 109 && y < 124)) {
        this.menuSelection = 1;
        this.keyPressed(-6);
        this.keyReleased(-6);
      }
      return;
    }
    // A release during the race opens the pause menu.
    this.openMenu();
  }

  public final void onPointerDragged(int x, int y) {

    // Dragging repeats the press logic so the highlight follows the pointer.
    if (!menuActive && !quitDialogOpen) {
      if (resultsShown) {
        int centerX = App.screenWidth / 2;
        int x20 = centerX - 64 + 7;
        int y20 = App.screenHeight - 5 - 145 + 3;
        int x21 = App.screenWidth - x20;
        int y21 = y20 + app.font.lineHeight;
        if ((x > x20 && x < x21) && (y > y20 && y < y21)) {
          return;
        }
        if ((x > x20 && x < x21) && (y > 94 && y < 109)) {
          this.menuSelection = 0;
          return;
        }
        if ((x > x20 && x < x21) && (y > 109 && y < 124)) {
          this.menuSelection = 1;
        }
      }
      return;
    }
    int centerX = App.screenWidth / 2;
    if (quitDialogOpen || confirmOpen) {
      int x20 = centerX - 64 + 7;
      int y20 = App.screenHeight - 12 - 90 + 3;
      int x21 = App.screenWidth - x20;
      int y21 = y20 + app.font.lineHeight;
      if (!((x > x20 && x < x21) && (y > y20 && y < y21))) {
        if ((x > x20 && x < x21) && (y > 35 && y < 50)) {
          this.menuSelection = 0;
        }
        else if ((x > x20 && x < x21) && (y > 50 && y < 65)) {
          this.menuSelection = 1;
        }
      }
    }
    else if (!helpShown) {
      // seek for selected menu record
      int x20 = centerX - 64 + 7;
      int y20 = App.screenHeight - 12 - 120 + 3;
      int x21 = App.screenWidth - x20;
      int y21 = y20 + app.font.lineHeight;
      if (!((x > x20 && x < x21) && (y > y20 && y < y21))) {
        if ((x > x20 && x < x21) && (y > 35 && y < 50)) {
          this.menuSelection = 0;
        }
        else if ((x > x20 && x < x21) && (y > 35 + 15 && y < 35 + 15 * 2)) {
          this.menuSelection = 1;
        }
        else if ((x > x20 && x < x21) && (y > 35 + 15 * 2 && y < 35 + 15 * 3)) {
          this.menuSelection = 2;
        }
        else if ((x > x20 && x < x21) && (y > 35 + 15 * 3 && y < 35 + 15 * 4)) {
          this.menuSelection = 3;
        }
        else if ((x > x20 && x < x21) && (y > 35 + 15 * 4 && y < 35 + 15 * 5)) {
          this.menuSelection = 4;
        }
      }
    }
  }
}
