package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import com.belsavex.medmtm.diary.HealthApp;
import com.google.firebase.FirebaseApp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host setup: on a device the manifest's content providers (FirebaseInitProvider, androidx.startup's
 * InitializationProvider with WorkManager) run before Application.onCreate; Robolectric creates them
 * after it (robolectric issue 8461). This does their work first, then runs the real HealthApp.onCreate.
 * Like Android's package manager, it also names the app's process after its package (WorkManager runs work
 * only in that process).
 */
@Implements(HealthApp.class)
public class ShadowHealthApp extends ShadowApplication
{
    @RealObject
    private HealthApp realApp;

    @Implementation
    protected void onCreate()
    {
        realApp.getApplicationInfo().processName = realApp.getPackageName();
        FirebaseApp.initializeApp(realApp);
        AppInitializer.getInstance(realApp).initializeComponent(WorkManagerInitializer.class);
        reflector(HealthAppReflector.class, realApp).onCreate();
    }

    @Implementation
    protected static void initApp(Object ctx, int width, int height, String publicSourceDir, String dataDir, String sourceDir, String extStorageDir)
    {
        Core.call("initApp", null, ctx.getClass().getName(), width, height, dataDir);
    }

    @ForType(HealthApp.class)
    interface HealthAppReflector
    {
        @Direct
        void onCreate();
    }
}
