package natural.camera;

import com.ringlivepro.ring_live_pro.MainActivity;

import kotlin.jvm.functions.Function0;

import services.PushNotifier;

/** Lazily creates one of the activity's components, chosen by kind. */
public final class ComponentFactory implements Function0<Object> {

    /**
     * 0 builds a NaturalCameraController, 1 an UpdateManager, and any other value a
     * PushNotifier.
     */
    public final int kind;

    public final MainActivity activity;

    public ComponentFactory(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        // Every call builds a new instance; nothing is cached here.
        switch (kind) {
            case 0:
                return new NaturalCameraController(activity);

            case 1:
                return new UpdateManager(activity);

            default:
                return new PushNotifier(activity);
        }
    }
}
