// Stand-in for JSR 184 (javax.microedition.m3g): scene graph kept, nothing is rendered.
package javax.microedition.m3g;

import java.io.IOException;

// No .m3g files exist, so every name loads a fresh placeholder World shaped so that every
// lookup the game makes on loaded models succeeds:
//   World (active Camera, Background)
//     0: Group  -> 0: Mesh (user ID 1), 1: Group,
//                  2: Group with 5 Meshes (user IDs 789383664, 49390201, 731243014,
//                     878731720, 340630007)
//     1: Group, 2: Group, 3: Group, 4: the Camera
// The game casts the result to World or Group. For a car it takes child 0 as a Group whose
// child 0 is a Mesh, removes child 3 and child 1, takes child 2 as a Group and finds Meshes by
// the five user IDs; for the start lights it takes child 0, then its child 2 as a Group with
// 5 children; for the intro world it asks for the active camera.
public class Loader {

    private static final int[] LIGHT_IDS = {789383664, 49390201, 731243014, 878731720, 340630007};

    /**
     * name is never read, so even null loads, where JSR 184 throws.
     */
    public static Object3D[] load(String name) throws IOException {
        Mesh body = new Mesh();
        body.setUserID(1);
        Group lights = new Group();
        for (int i = 0; i < LIGHT_IDS.length; i++) {
            Mesh light = new Mesh();
            light.setUserID(LIGHT_IDS[i]);
            lights.addChild(light);
        }
        Group model = new Group();
        model.addChild(body);
        model.addChild(new Group());
        model.addChild(lights);

        Camera camera = new Camera();
        World world = new World();
        world.addChild(model);
        world.addChild(new Group());
        world.addChild(new Group());
        world.addChild(new Group());
        world.addChild(camera);
        world.setActiveCamera(camera);
        return new Object3D[] {world};
    }
}
