package host;

import com.belsavex.HealthConnect.HealthConnectController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native core stand-in for HealthConnectController: the results that reach the core. */
@Implements(HealthConnectController.class)
public class ShadowHealthConnectController
{
    @Implementation
    protected static void onRequestPermissionResult(long listener, boolean granted)
    {
        Core.call("onRequestPermissionResult", null, listener, granted);
    }

    @Implementation
    protected static void onPermissionsQuotaExceeded()
    {
        Core.call("onPermissionsQuotaExceeded", null);
    }

    @Implementation
    protected static void onHasPermissionResult(long listener, int measurementTypeCode, boolean isExport, boolean granted)
    {
        Core.call("onHasPermissionResult", null, listener, measurementTypeCode, isExport, granted);
    }

    @Implementation
    protected static void onDeleteResult(long listener, String guid, boolean success)
    {
        Core.call("onDeleteResult", null, listener, guid, success);
    }

    @Implementation
    protected static void onImportData(long listener, String model, String manufacturer, String id, int readingTypeCode, byte[] data)
    {
        Core.call("onImportData", null, listener, model, manufacturer, id, readingTypeCode, data);
    }

    @Implementation
    protected static void onImportFinished(long listener, int readingTypeCode, boolean success, String error)
    {
        Core.call("onImportFinished", null, listener, readingTypeCode, success, error);
    }

    @Implementation
    protected static void onImportQuotaExceeded(long listener, int readingTypeCode)
    {
        Core.call("onImportQuotaExceeded", null, listener, readingTypeCode);
    }

    @Implementation
    protected static void onImportTooBig(long listener, int readingTypeCode)
    {
        Core.call("onImportTooBig", null, listener, readingTypeCode);
    }

    @Implementation
    protected static void onExportFinished(long listener, boolean success, String error)
    {
        Core.call("onExportFinished", null, listener, success, error);
    }
}
