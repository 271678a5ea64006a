package host;

import com.belsavex.GoogleFit.GoogleFitController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native core stand-in for GoogleFitController: the import data and the import/export results that reach the core. */
@Implements(GoogleFitController.class)
public class ShadowGoogleFitController
{
    @Implementation
    protected static void onExportFinished(long listener, boolean success, String error)
    {
        Core.call("onExportFinished", null, listener, success, error);
    }

    @Implementation
    protected static void onImportFinished(long listener, int typeCode, boolean success, String error)
    {
        Core.call("onImportFinished", null, listener, typeCode, success, error);
    }

    @Implementation
    protected static void onImportData(long listener, String model, String manufacturer, String id, int typeCode, byte[] data)
    {
        Core.call("onImportData", null, listener, model, manufacturer, id, typeCode, data);
    }
}
