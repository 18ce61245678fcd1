/*
 * Runs the app's background measurement work: it opens the local database, builds the location,
 * cell, upload and phone-hook parts, and on each location fix stores the fix, its speed and one
 * row per measured cell. Battery state comes from a broadcast receiver and from a periodic timer
 * that posts the analysis to the main thread; under the high-consumption strategy, critical
 * battery stops the modules and any other state starts them again. Bound clients send Messenger
 * requests, and each request code maps to a builder whose reply Bundle holds either "result" or
 * "error" and goes to msg.replyTo. If the database cannot be opened, onCreate returns early,
 * onStartCommand stops the service and onBind returns null. If a module fails to start, read-only
 * mode nulls the modules and skips the battery receiver and the analysis timer.
 */
package si.beldara.emsapp.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import si.beldara.emsapp.BatteryWarningDialog;
import si.beldara.emsapp.R;
import si.beldara.emsapp.service.database.DataProvider;
import si.beldara.emsapp.service.database.entities.CallDataAggregate;
import si.beldara.emsapp.service.database.helpers.CallDataHelper;
import si.beldara.emsapp.service.jsonfactory.JSONCreator;
import si.beldara.emsapp.service.jsonfactory.JSONFactory;
import si.beldara.emsapp.service.jsonfactory.UploadPhoneMeasurementsJSONCreator;
import si.beldara.emsapp.service.model.FeedItem;
import si.beldara.emsapp.service.model.MeasurentStrategy;
import si.beldara.emsapp.service.modules.CellData;
import si.beldara.emsapp.service.modules.CellMeasurementModule;
import si.beldara.emsapp.service.modules.LocationChangedListener;
import si.beldara.emsapp.service.modules.LocationModule;
import si.beldara.emsapp.service.modules.UploadModule;
import si.beldara.emsapp.service.modules.VelocityMeasurement;
import si.beldara.emsapp.util.JSONUtil;
import si.beldara.emsapp.util.Logger;
import si.beldara.emsapp.util.PowerUtil;
import si.beldara.emsapp.util.Utilities;

/**
 * Service that does the heavy lifting of the application.
 */
public class MeasurementService extends Service implements LocationChangedListener {

    /**
     * Used as the log tag in every log call in this class.
     */
    public static final String SERVICE_NAME = "Inis Measurement Service";

    /**
     * The same id is used by notify in criticalBattery and by cancel in normalBattery, so the
     * cancel removes exactly the notification that was posted.
     */
    private final static int NOTIFICATION_ID = 154788460;

    /**
     * Messages sent to clients on request - each message shows a different
     * message.
     */
    public final static int MSG_SHOW_LOCATIONS = 43;

    public final static int MSG_SHOW_CELL_TOWERS = 44;

    public final static int MSG_SHOW_UPLOAD_OBJECT = 45;

    public final static int MSG_SHOW_USER_DEVICE = 46;

    public final static int MSG_SHOW_LOGS = 47;

    public final static int MSG_SHOW_CURR_SIGNAL_STRENGTH = 48;

    public final static int MSG_SHOW_LAST_CALL_DATA = 49;

    /**
     * The reply to this code carries the app version and a build date taken from the installed
     * package.
     */
    public final static int MSG_SHOW_APP_VERSION = 50;

    public final static int MSG_SHOW_LAST_CALL_AGGREGATE_DATA = 51;

    public final static int MSG_SHOW_LAST_PERIOD_AGGREGATE_DATA = 52;

    /**
     * These two codes change service state instead of reading it, and their reply holds only a
     * fixed confirmation text.
     */
    public final static int MSG_SET_MEASUREMENT_STRATEGY_HIGH_CONSUMPTION_A = 53;

    public final static int MSG_SET_MEASUREMENT_STRATEGY_LOW_CONSUMPTION_B = 54;

    /**
     * The reply to this code holds the current strategy's toString(), or an error if no strategy
     * is set.
     */
    public final static int MSG_GET_MEASUREMENT_STRATEGY = 55;

    public final static int MSG_SHOW_SETTINGS = 56;

    public final static int MSG_SHOW_RSS = 57;

    

    /** Database provider - connection to the db. */
    private DataProvider dbProvider;

    /** Location module - instance of the location module object. */
    private LocationModule locationModule;

    /** Module that takes care of cell measurement. */
    private CellMeasurementModule cellMeasurementModule;

    /** Module that takes care of data upload. */
    private UploadModule uploadModule;

    /** Component for hooking into normal (non-service) phone operations. */
    private PhoneHookComponent phoneHookComponent;

    /** Component for measuring signal strength. */
    private SignalStrengthComponent signalStrengthComponent;

    /** Component for manipulating the application settings. */
    private SettingsComponent settingsComponent;

    /** Stores each new fix with its speed since the previous one. */
    private VelocityMeasurement velocityMeasurement;

    /** An instance of battery level receiver. */
    private BatteryLevelReceiver batteryLevelReceiver;

    /**
     * Timer task for analysing battery level
     */
    TimerTaskBatteryAnalyse taskBatteryAnalyse;

    /**
     * Timer for analysing battery level
     */
    Timer timerBatteryAnalyseTask;

    /**
     * Handler of the service's main thread, which the battery analysis runs on
     */
    private final Handler mainHandler = new Handler();

    /**
     * Timer task for BackgroundUpdateRss
     */
    TimerTaskBackgroundUpdateRss taskBackgroundRssUpdate;

    /**
     * Timer for BackgroundUpdateRss
     */
    Timer timerBackgroundRssUpdateTask;

    /**
     * Battery info is charging?
     */
    public boolean batteryCharging;

    /**
     * Battery level
     */
    public int batteryLevel;

    /** An instance of mesaurentStrategy */
    private MeasurentStrategy measurentStrategy;

    /**
     * The Handler is built without a Looper argument, so it binds to the thread that constructs
     * the service, and client requests are handled there. onBind hands out this Messenger's
     * binder.
     */
    private final Messenger messenger = new Messenger(new ClientMessageHandler(
            this));

    /**
     * Set to true only after all three modules have started. stopModules and the failure path in
     * startModules reset it, and startModules checks it to avoid starting modules twice.
     */
    private boolean started;

    // stores information regarding application version
    private String appVersion;

    // boolean indicating whether the service is operating in the
    // read only mode (means it did not start all the modules)
    private boolean isReadOnlyMode;

    // allow rebinding after service unbinds
    private final boolean allowRebind = true;

    /**
     * Order matters here. The database is opened first because the logger, device features,
     * settings, upload, phone-hook and velocity parts all take dbProvider. On failure every module
     * field stays null, and onStartCommand and onBind detect that through dbProvider.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        dbProvider = new DataProvider(this);
        try {
            dbProvider.open();
        } catch (SQLException ex) {
            Log.e(SERVICE_NAME, "Cannot open database", ex);
            // A null provider marks the failed start; onStartCommand then stops the service and
            // onBind refuses clients.
            dbProvider = null;
            return;
        }

        // The version is written into every phone measurement row by insertPhoneMeasurementData.
        appVersion = Utilities.getAppVersion(this);
        isReadOnlyMode = false;

        // initialize static loggers and components
        Logger.setDataProvider(dbProvider);
        DeviceFeaturesComponent.initialize(dbProvider);

        // initialize background rss update task
        startBackgroundRssUpdate();

        // create individual components
        settingsComponent = new SettingsComponent(dbProvider);
        // The strategy is copied from SettingsComponent's static field right after this call.
        // Moving this call below that read would take the strategy before the settings are
        // updated.
        settingsComponent.updateSettings();

        // get settings
        measurentStrategy = SettingsComponent.MEASURENT_STRATEGY;

        // One signal-strength instance is shared by the cell measurement module and the phone-hook
        // component.
        signalStrengthComponent = new SignalStrengthComponent(this);
        // The service is passed twice. It implements LocationChangedListener, whose callbacks
        // newLocationAvailable and newPassiveLocationAvailable are below.
        locationModule = new LocationModule(this, this);
        locationModule.setMeasurentStrategy(measurentStrategy);
        cellMeasurementModule = new CellMeasurementModule(this,
                signalStrengthComponent);
        uploadModule = new UploadModule(this, dbProvider);
        phoneHookComponent = new PhoneHookComponent(this, dbProvider,
                signalStrengthComponent, cellMeasurementModule);
        velocityMeasurement = new VelocityMeasurement(dbProvider);

        // start modules only if not in low battery mode
        if (!isBatteryLow()) {
            // If the battery is under 15% at creation, the modules are built but not started.
            // normalBattery starts them later, either on ACTION_BATTERY_OKAY or on the first
            // analysis tick that finds the battery fine.
            startModules();
        }

        // register BatteryLevelReceiver and start timer task
        if (!isReadOnlyMode) {
            // Skipped in read-only mode. setMeasurementStrategy can still register the receiver
            // later.
            startBatteryLevelReceiver();
            startBatteryAnalyseTask();
        }

    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering for it delivers the current
     * state at once, and batteryCharging and batteryLevel are filled before the first analysis
     * tick.
     */
    private void startBatteryLevelReceiver() {
        batteryLevelReceiver = new BatteryLevelReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_BATTERY_OKAY);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryLevelReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the database failure path in onCreate leaves dbProvider null here.
        if (dbProvider == null) {
            // this can happen when database could not be created or opened - we
            // will then just stop the service
            stopSelf();
            return START_NOT_STICKY;
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A null binder gives the client no Messenger, so no request can reach handleMessage
        // without a database.
        return dbProvider == null ? null : messenger.getBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        // nothing to do here
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return allowRebind;
    }

    /**
     * The receiver and timers are torn down first so no callback restarts modules during teardown.
     * The modules and components are stopped next, and the database is closed last because those
     * parts were given it.
     */
    @Override
    public void onDestroy() {
        // unregister BatteryLevelReceiver
        if (batteryLevelReceiver != null) {
            // The receiver is null when read-only mode skipped it or the low-consumption strategy
            // unregistered it. Unregistering twice would throw IllegalArgumentException.
            unregisterReceiver(batteryLevelReceiver);
        }
        // the analyse and RSS timers run under either strategy
        stopBatteryAnalyseTask();
        // Null only when onCreate returned early because the database failed.
        if (timerBackgroundRssUpdateTask != null) {
            timerBackgroundRssUpdateTask.cancel();
        }

        // stop modules
        stopModules();
        if (phoneHookComponent != null) {
            phoneHookComponent.stop();
            phoneHookComponent = null;
        }
        if (signalStrengthComponent != null) {
            signalStrengthComponent.stop();
            signalStrengthComponent = null;
        }
        if (dbProvider != null) {
            dbProvider.close();
            dbProvider = null;
        }

        super.onDestroy();
    }

    /**
     * Starts all the modules that we are capturing data from or using them for
     * data upload.
     */
    private void startModules() {
        // normalBattery calls this on every analyse tick, so the guard turns repeat calls into
        // no-ops once all three modules are running, or once read-only mode has nulled them.
        if (!started && !isReadOnlyMode) {
            // start modules and show error message if something fails
            if (locationModule.start() && cellMeasurementModule.start()
                    && uploadModule.start()) {
                // The && short-circuits, so a module after a failing one never has start called.
                started = true;
            } else {
                // could not start all modules
                Log.e(SERVICE_NAME,
                        "Could not start all modules, service will be in readonly state");

                // Nothing in this class clears read-only mode, so every later startModules call,
                // including those from each analysis tick, does nothing.
                isReadOnlyMode = true;

                // All three modules are stopped even if start was never called on some of them.
                // They are then nulled, so stopModules and setMeasurementStrategy skip them from
                // now on.
                locationModule.stop();
                locationModule = null;
                cellMeasurementModule.stop();
                cellMeasurementModule = null;
                uploadModule.stop();
                uploadModule = null;
                started = false;
            }
        }

    }

    /**
     * The modules are stopped but their instances are kept, so startModules can start the same
     * objects again when the battery recovers. The null checks cover read-only mode and a failed
     * onCreate.
     */
    private void stopModules() {
        if (locationModule != null) {
            locationModule.stop();
        }
        if (cellMeasurementModule != null) {
            cellMeasurementModule.stop();
        }
        if (uploadModule != null) {
            uploadModule.stop();
        }
        started = false;
    }

    /**
     * Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
     * registering anything. For example, level 12 and scale 100 gives 0.12 < 0.15, which counts as
     * low. If either extra is missing (-1), the battery is treated as not low.
     */
    private boolean isBatteryLow() {
        // check battery level
        IntentFilter batteryFilter = new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED);
        Intent battery = registerReceiver(null, batteryFilter);
        // "level" and "scale" are the standard battery extras; the charge fraction is level
        // divided by scale.
        int rawLevel = battery.getIntExtra("level", -1);
        int scale = battery.getIntExtra("scale", -1);

        // battery is low when below 15 percent
        return rawLevel != -1 && scale != -1 && (double) rawLevel / scale < 0.15;
    }

    /**
     * Builds one PHONE_MEASUREMENT_TABLE row from a fix and one cell reading, and returns the new
     * row id, or -1 when the insert throws SQLException.
     */
    private long insertPhoneMeasurementData(Location loc, CellData data) {
        ContentValues values = new ContentValues();
        values.put("latitude", loc.getLatitude());
        values.put("longitude", loc.getLongitude());
        values.put("location_accuracy_m", loc.getAccuracy());
        values.put("network_provider", data.getNetworkProvider());
        values.put("network_provider_mcc_mnc", data.getNetworkProviderMccMnc());

        // 2G towers are identified by CID, others by PSC
        boolean is2G = data.getTowerType() == CellData.TowerType.TYPE_2G;
        // For example, a 2G cell stores its CID, the type "CID" and its LAC. Any other tower type
        // stores its PSC, the type "PSC" and a LAC of -1.
        values.put("tower_id", is2G ? data.getCid() : data.getPsc());
        values.put("tower_id_type", is2G ? "CID" : "PSC");
        values.put("lac", is2G ? data.getLac() : -1);
        values.put("connected_to_tower", data.isActive() ? 1 : 0);
        values.put("connection_type", data.getNetworkType().toString());
        values.put("rx_signal_strength_dBm", data.getdBm());
        values.put("app_version", appVersion);
        // This is the time the row is inserted, unlike LOCATION_TABLE, which stores the fix's own
        // time from location.getTime().
        values.put("timestamp_measured", System.currentTimeMillis());

        long result;
        try {
            result = dbProvider.insertData(DataProvider.Table.PHONE_MEASUREMENT_TABLE, values);
        } catch (SQLException ex) {
            Log.e(SERVICE_NAME, "Could not insert new phone measurement", ex);
            // -1 is the same value SQLiteDatabase.insert returns for a failed insert.
            result = -1L;
        }
        return result;
    }

    /**
     * Called for each active fix. A null location still triggers a cell measurement, but nothing
     * is stored. Every cell reading gets a row with the same coordinates, so a fix with three
     * visible cells writes three rows.
     */
    @Override
    public void newLocationAvailable(Location location) {
        // keep the fix itself, and its speed since the previous one
        if (location != null) {
            ContentValues values = new ContentValues();
            values.put("latitude", location.getLatitude());
            values.put("longitude", location.getLongitude());
            values.put("accuracy", location.getAccuracy());
            values.put("timestamp", location.getTime());
            dbProvider.insertData(DataProvider.Table.LOCATION_TABLE, values);
            velocityMeasurement.velocityTableAddEntry(location);
        }

        // got a fix, perform measurements and save them to db
        List<CellData> data = cellMeasurementModule.measure();

        // The phone-hook component gets the active location only when at least one cell was
        // measured. Passive fixes reach it through the callback below.
        if (!data.isEmpty() && location != null) {
            // let the phone hook component know about the location
            phoneHookComponent.setLocation(location);

            for (CellData celldata : data) {
                insertPhoneMeasurementData(location, celldata);
            }
        }
    }

    @Override
    public void newPassiveLocationAvailable(Location location) {
        // got a passive location, only pass it to the phone hook component
        phoneHookComponent.setLocation(location);
    }

    /**
     * The receiver is a static class holding only a weak reference, so the registered receiver
     * does not keep the service object reachable. Only ACTION_BATTERY_OKAY has its own branch.
     * ACTION_BATTERY_LOW just refreshes the fields, and turning modules off is left to
     * analyseBatteryLevel on the timer.
     */
    private static class BatteryLevelReceiver extends BroadcastReceiver {
        // use a weak reference to avoid memory leaks
        private final WeakReference<MeasurementService> serviceRef;

        public BatteryLevelReceiver(MeasurementService service) {
            serviceRef = new WeakReference<MeasurementService>(service);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            MeasurementService service = serviceRef.get();
            if (service != null) {
                if (Intent.ACTION_BATTERY_OKAY.equals(intent.getAction())) {
                    // normal battery level
                    service.normalBattery();
                }
                // check if device is charging and set battery level
                service.batteryCharging = PowerUtil.isCharging(context);
                // Receivers registered without a Handler run on the main thread, which is the same
                // thread analyseBatteryLevel reads these fields on.
                service.batteryLevel = PowerUtil.batteryLevel(context);
            }
        }

    }

    /**
     * Stops all modules under either strategy. Only the high-consumption strategy posts the
     * notification. Because the id is fixed, repeated critical ticks replace one notification
     * instead of stacking new ones.
     */
    private void criticalBattery() {
        Log.i(SERVICE_NAME, "Low battery event received - turning off all modules");

        stopModules();

        // show message only if strategy is high-consumption
        if (measurentStrategy != null
                && measurentStrategy == MeasurentStrategy.high_consumption_A) {
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(MeasurementService.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                Logger.warn(SERVICE_NAME, "Notification manager is not present on device");
            } else {
                // create notification
                final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                builder
                    .setContentTitle(getText(R.string.notification_title_measurement_turned_off))
                    .setContentText(getText(R.string.notification_text_measurement_turned_off));
                builder.setSmallIcon(R.drawable.measurement_turned_off);
                notificationManager.notify(NOTIFICATION_ID, builder.build());
            }
        }
    }

    /**
     * Runs on every analysis tick while the battery is fine, so it relies on the guard in
     * startModules. Cancelling an id that has no posted notification has no effect.
     */
    private void normalBattery() {
        Log.i(SERVICE_NAME, "Battery OK event received - turning on all modules");

        startModules();

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(MeasurementService.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Under strategy A, when not charging and at or below BATTERY_LEVEL_LOW: a level above
     * BATTERY_LEVEL_CRITICAL keeps the modules on and opens the warning dialog, and a lower level
     * stops them. Every other combination, including all of strategy B, charging, or a level above
     * LOW, starts the modules. Because this runs every period, the dialog opens again on each tick
     * spent between the two levels.
     */
    private void analyseBatteryLevel() {
        if (measurentStrategy == MeasurentStrategy.high_consumption_A && !batteryCharging
                && batteryLevel <= SettingsComponent.BATTERY_LEVEL_LOW) {
            if (batteryLevel > SettingsComponent.BATTERY_LEVEL_CRITICAL) {
                // when battery is in between low and critical level keep
                // modules running instead of turning them off
                normalBattery();
                // and show warning
                showLowBatteryWarning();
            } else if (batteryLevel <= SettingsComponent.BATTERY_LEVEL_CRITICAL) {
                // battery critical
                criticalBattery();
            }
        } else {
            // if battery is OK or device is charging
            normalBattery();
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required when a Service, which is not an Activity context, starts
     * an activity.
     */
    private void showLowBatteryWarning() {
        Log.i(SERVICE_NAME, "Battery low - show warning");

        Intent intent = new Intent(this, BatteryWarningDialog.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void startBatteryAnalyseTask() {
        // analyse battery level every LOW_BATTERY_WARNING_TIMEOUT_MS
        taskBatteryAnalyse = new TimerTaskBatteryAnalyse();
        // Each Timer owns one background thread, which lives until cancel is called on it.
        timerBatteryAnalyseTask = new Timer();
        // The first run comes one period after start. TimerTask runs on the Timer's own thread,
        // so it hands the analysis to the main thread, where the modules' listeners need a Looper.
        timerBatteryAnalyseTask.schedule(taskBatteryAnalyse, SettingsComponent.LOW_BATTERY_WARNING_TIMEOUT_MS,
                SettingsComponent.LOW_BATTERY_WARNING_TIMEOUT_MS);
    }

    /**
     * Unlike the battery task, the feed update runs directly on this Timer's thread and is not
     * posted to the main thread. It starts in onCreate regardless of read-only mode or strategy,
     * and only onDestroy cancels it.
     */
    private void startBackgroundRssUpdate() {
        taskBackgroundRssUpdate = new TimerTaskBackgroundUpdateRss();
        timerBackgroundRssUpdateTask = new Timer();
        timerBackgroundRssUpdateTask.schedule(taskBackgroundRssUpdate, SettingsComponent.BACKGROUND_RSS_UPDATE_DELAY_MS,
                SettingsComponent.BACKGROUND_RSS_UPDATE_PERIOD_MS);
    }

    /**
     * The task and the timer are always created together, so checking the task also covers the
     * timer.
     */
    private void stopBatteryAnalyseTask() {
        if (taskBatteryAnalyse != null) {
            // A cancelled TimerTask cannot be scheduled again; startBatteryAnalyseTask always
            // creates a new one, and a new Timer.
            taskBatteryAnalyse.cancel();
            timerBatteryAnalyseTask.cancel();
        }

    }

    /**
     * A non-static inner class so it can reach mainHandler. It holds a reference to the service
     * until the timer is cancelled.
     */
    class TimerTaskBatteryAnalyse extends TimerTask {

        @Override
        public void run() {
            // analyse battery level
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    analyseBatteryLevel();
                }
            });
        }

    }

    /**
     * Also an inner class, so it calls startUpdateRss on the service from the Timer's thread.
     */
    class TimerTaskBackgroundUpdateRss extends TimerTask {

        @Override
        public void run() {
            startUpdateRss();
        }

    }

    /**
     * Each reply keeps the request's code as what and echoes arg1, so the client can match a reply
     * to its request. Unknown codes return false, and ClientMessageHandler then falls back to the
     * base Handler. A RemoteException, raised when the client's Messenger is gone, is logged and
     * also reported as unhandled.
     */
    private boolean handleMessage(Message msg) {
        boolean handled = true;

        try {
            switch (msg.what) {
                case MSG_SHOW_APP_VERSION:
                    msg.replyTo.send(handleAppVersionObject(msg.arg1));
                    break;
                case MSG_SHOW_LOCATIONS:
                    msg.replyTo.send(handleShowJSONObject(MSG_SHOW_LOCATIONS,
                            msg.arg1, JSONFactory.CreatorType.LOCATION));
                    break;
                case MSG_SHOW_CELL_TOWERS:
                    msg.replyTo.send(handleUnsentMeasurementsObject(msg.arg1));
                    break;
                case MSG_SHOW_UPLOAD_OBJECT:
                    msg.replyTo.send(handleShowUploadObject(msg.arg1));
                    break;
                case MSG_SHOW_USER_DEVICE:
                    msg.replyTo.send(handleShowJSONObject(MSG_SHOW_USER_DEVICE,
                            msg.arg1, JSONFactory.CreatorType.USER_DEVICE));
                    break;
                case MSG_SHOW_LOGS:
                    msg.replyTo.send(handleShowJSONObject(MSG_SHOW_LOGS,
                            msg.arg1, JSONFactory.CreatorType.LOG));
                    break;
                case MSG_SHOW_CURR_SIGNAL_STRENGTH:
                    msg.replyTo.send(handleShowSignalStrengthObject(msg.arg1));
                    break;
                case MSG_SHOW_LAST_CALL_DATA:
                    msg.replyTo.send(handleShowJSONObject(MSG_SHOW_LAST_CALL_DATA,
                            msg.arg1, JSONFactory.CreatorType.CALL_DATA));
                    break;
                case MSG_SHOW_LAST_CALL_AGGREGATE_DATA:
                    msg.replyTo.send(handleLastCallAggregateObject(msg.arg1));
                    break;
                case MSG_SHOW_LAST_PERIOD_AGGREGATE_DATA:
                    msg.replyTo.send(handleLastPeriodAggregateObject(msg.arg1));
                    break;
                case MSG_SET_MEASUREMENT_STRATEGY_HIGH_CONSUMPTION_A:
                    msg.replyTo.send(handleSetMeasurementStrategyHighConsumptionA(msg.arg1));
                    break;
                case MSG_SET_MEASUREMENT_STRATEGY_LOW_CONSUMPTION_B:
                    msg.replyTo.send(handleSetMeasurementStrategyLowConsumptionB(msg.arg1));
                    break;
                case MSG_GET_MEASUREMENT_STRATEGY:
                    msg.replyTo.send(handleGetMeasurementStrategyObject(msg.arg1));
                    break;
                case MSG_SHOW_SETTINGS:
                    msg.replyTo.send(handleShowJSONObject(MSG_SHOW_SETTINGS,
                            msg.arg1, JSONFactory.CreatorType.SETTINGS));
                    break;
                case MSG_SHOW_RSS:
                    msg.replyTo.send(handleRssObject(msg.arg1));
                    break;
                default:
                    handled = false;
                    break;
            }
        } catch (RemoteException ex) {
            Log.e(SERVICE_NAME, "Could not send message", ex);
            handled = false;
        }

        return handled;
    }

    /**
     * Serves the plain table views: the factory picks a creator for the type, and
     * dbProvider.readData turns it into a JSON string. Any exception becomes an "error" entry
     * holding the message, or the class name when the message is null. Every reply builder below
     * follows the same pattern.
     */
    private Message handleShowJSONObject(int what, int arg1,
            JSONFactory.CreatorType jsonCreatorType) {

        Message msg = Message.obtain(null, what, arg1, 0);
        Bundle data = new Bundle();

        try {
            JSONCreator creator = JSONFactory.getCreator(jsonCreatorType);
            String result = dbProvider.readData(creator);
            data.putString("result", result);
        } catch (Exception ex) {
            Log.e(SERVICE_NAME, "Could not create message", ex);
            data.putString("error", ex.getMessage() != null ? ex.getMessage()
                    : ex.getClass().getName());
        }
        msg.obj = data;
        return msg;
    }

    /**
     * The reply is the JSON upload payload that dbProvider builds through a creator given the
     * literal identifier string here.
     */
    private Message handleShowUploadObject(int arg1) {
        Message msg = Message.obtain(null, MSG_SHOW_UPLOAD_OBJECT, arg1, 0);
        Bundle data = new Bundle();

        try {
            UploadPhoneMeasurementsJSONCreator creator = new UploadPhoneMeasurementsJSONCreator(
                    "1234-123456-123456-123456");

            data.putString("result", dbProvider
                    .createJsonUploadObject(creator).getUploadObject());
        } catch (Exception ex) {
            Log.e(SERVICE_NAME, "Could not create message", ex);
            data.putString("error", ex.getMessage() != null ? ex.getMessage()
                    : ex.getClass().getName());
        }
        msg.obj = data;
        return msg;
    }

    /**
     * Takes a fresh measurement when asked instead of reading stored rows. In read-only mode
     * cellMeasurementModule is null, and the resulting exception ends up in the error entry.
     */
    private Message handleShowSignalStrengthObject(int arg1) {
        Message msg = Message.obtain(null, MSG_SHOW_CURR_SIGNAL_STRENGTH, arg1,
                0);
        Bundle data = new Bundle();

        try {
            List<CellData> celldatalist = cellMeasurementModule.measure();
            String json = JSONUtil.CellDataListToJSON(celldatalist);
            data.putString("result", json);
        } catch (Exception ex) {
            Log.e(SERVICE_NAME, "Could not create message", ex);
            data.putString("error", ex.getMessage() != null ? ex.getMessage()
                    : ex.getClass().getName());
        }
        msg.obj = data;
        return msg;
    }

    /**
     * The build date is the stored modification time of the classes.dex entry in the installed
     * APK, formatted in the default locale's short date style. A missing entry throws inside the
     * try and is reported as an error.
     */
    private Message handleAppVersionObject(int arg1) {
        Message msg = Message.obtain(null, MSG_SHOW_APP_VERSION, arg1, 0);
        Bundle data = new Bundle();

        try {
            PackageManager packageManager = getPackageManager();
            Date dateOfBuild = new Date();
            String dateOfBuildString;

            // build date is taken from the classes.dex entry in the apk
            ApplicationInfo ai = packageManager
                    .getApplicationInfo(getPackageName(), 0);
            ZipFile zf = new ZipFile(ai.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            long time = ze.getTime();
            dateOfBuild = new Date(time);
            zf.close();

            DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
            dateOfBuildString = dateFormatter.format(dateOfBuild);

            String json = JSONUtil.ApicationVersionToJSON(appVersion,
                    dateOfBuildString);
            data.putString("result", json);
        } catch (Exception ex) {
            Log.e(SERVICE_NAME, "Could not create message", ex);
            data.putString("error", ex.getMessage() != null ? ex.getMessage()
                    : ex.getClass().getName());
        }
        msg.obj = data;
        return msg;
    }

    /**
     * Replies with the row counts of the phone measurement and call tables. The JSON is
     * concatenated by hand since both values are numbers; for example, 120 and 3 give
     * {"recordsSignal":120, "recordsCall":3}.
     */
    private Message handleUnsentMeasurementsObject(int arg1) {
        Message msg = Message.obtain(null, MSG_SHOW_CELL_TOWERS, arg1, 0);
        Bundle data = new Bundle();

        try {
            long phoneMeasurementDataForUpload = dbProvider
                    .getRowCount(DataProvider.Table.PHONE_MEASUREMENT_TABLE);
            long phoneCallMeasurementDataForUpload = dbProvider
                    .getRowCount(DataProvider.Table.CALL_TABLE);
            data.putString("result", "{\"recordsSignal\":"
                    + phoneMeasurementDataForUpload + ", \"recordsCall\":"
                    + phoneCallMeasurementDataForUpload + "}");
        } catch (Exception ex) {
            Log.e(SERVICE_NAME, "Could not create message", ex);
            data.putString("error", ex.getMessage() != null ? ex.getMessage()
                    : ex.getClass().getName());
        }
        msg.obj = data;
        return msg;
    }

    /**
     * Only reads feed items already stored in the database, with the item count the component is
     * given. Fetching new items is done by startUpdateRss on the timer.
     */
    private Message handleRssObject(int arg1) {
        Message msg = Message.obtain(null, MSG_SHOW_RSS, arg1, 0);
        Bundle data = new Bundle();

        try {

            // fetch last news from db
            FeedComponent feedComponent = new FeedComponent(this, dbProvider,
                    SettingsComponent.RSS_UPDATE_NEWS_NUMBER);
            List<FeedItem> lastFeedItems = feedComponent.listFeedItems();
            String json = JSONUtil.RssItemListToJSON(lastFeedItems);
            data.putString("result", json);
        } catch (Exception ex) {
            Log.e(SERVICE_NAME, "Could not create message", ex);
            data.putString("error", ex.getMessage() != null ? ex.getMessage()
                    : ex.getClass().getName());
        }
        msg.obj = data;
        return msg;
    }

    /**
     * Runs on the RSS Timer's thread and builds a new FeedComponent on each tick.
     */
    private void startUpdateRss() {
        // fetch last news from web
        FeedComponent feedComponent = new FeedComponent(this, dbProvider,
                SettingsComponent.RSS_UPDATE_NEWS_NUMBER);
        feedComponent.updateFeeds();

    }

    /**
     * The reply is the helper's aggregate for the most recent call, converted to JSON.
     */
    private Message handleLastCallAggregateObject(int arg1) {
        Message msg = Message.obtain(null, MSG_SHOW_LAST_CALL_AGGREGATE_DATA,
                arg1, 0);
        Bundle data = new Bundle();

        try {
            CallDataHelper callDataHelper = new CallDataHelper();
            CallDataAggregate aggregate = callDataHelper
                    .getLastCallAggregate(dbProvider);
            String json = JSONUtil.CallDataAggregateToJSON(aggregate);
            data.putString("result", json);
        } catch (Exception ex) {
            Log.e(SERVICE_NAME, "Could not create message", ex);
            data.putString("error", ex.getMessage() != null ? ex.getMessage()
                    : ex.getClass().getName());
        }
        msg.obj = data;
        return msg;
    }

    /**
     * If measurentStrategy is null, toString throws here and the error entry is sent instead.
     */
    private Message handleGetMeasurementStrategyObject(int arg1) {
        Message msg = Message.obtain(null, MSG_GET_MEASUREMENT_STRATEGY, arg1,
                0);
        Bundle data = new Bundle();

        try {

            data.putString("result", measurentStrategy.toString());
        } catch (Exception ex) {
            Log.e(SERVICE_NAME, "Could not create message", ex);
            data.putString("error", ex.getMessage() != null ? ex.getMessage()
                    : ex.getClass().getName());
        }
        msg.obj = data;
        return msg;
    }

    /**
     * The same aggregate JSON as for the last call, but the helper is given 7 as maxDays.
     */
    private Message handleLastPeriodAggregateObject(int arg1) {
        Message msg = Message.obtain(null,
                MSG_SHOW_LAST_PERIOD_AGGREGATE_DATA, arg1, 0);
        Bundle data = new Bundle();

        try {
            CallDataHelper callDataHelper = new CallDataHelper();
            int maxDays = 7;
            CallDataAggregate aggregate = callDataHelper.getAggregate(
                    dbProvider, maxDays);
            String json = JSONUtil.CallDataAggregateToJSON(aggregate);
            data.putString("result", json);
        } catch (Exception ex) {
            Log.e(SERVICE_NAME, "Could not create message", ex);
            data.putString("error", ex.getMessage() != null ? ex.getMessage()
                    : ex.getClass().getName());
        }
        msg.obj = data;
        return msg;
    }

    // set measurent strategy to high consumption
    private Message handleSetMeasurementStrategyHighConsumptionA(int arg1) {
        Message msg = Message.obtain(null,
                MSG_SET_MEASUREMENT_STRATEGY_HIGH_CONSUMPTION_A, arg1, 0);
        Bundle data = new Bundle();

        try {
            setMeasurementStrategy(MeasurentStrategy.high_consumption_A);
            // The text is fixed and does not say whether the location module or the settings took
            // the change.
            data.putString("result", "Done (A).");
        } catch (Exception ex) {
            Log.e(SERVICE_NAME, "Could not create message", ex);
            data.putString("error", ex.getMessage() != null ? ex.getMessage()
                    : ex.getClass().getName());
        }
        msg.obj = data;
        return msg;
    }

    // set measurent strategy to low consumption
    private Message handleSetMeasurementStrategyLowConsumptionB(int arg1) {
        Message msg = Message.obtain(null,
                MSG_SET_MEASUREMENT_STRATEGY_LOW_CONSUMPTION_B, arg1, 0);
        Bundle data = new Bundle();

        try {
            setMeasurementStrategy(MeasurentStrategy.low_consumption_B);
            // The same fixed confirmation as for strategy A, with the letter B.
            data.putString("result", "Done (B).");
        } catch (Exception ex) {
            Log.e(SERVICE_NAME, "Could not create message", ex);
            data.putString("error", ex.getMessage() != null ? ex.getMessage()
                    : ex.getClass().getName());
        }
        msg.obj = data;
        return msg;
    }

    /**
     * The field is always updated, but the settings and the location module change only when the
     * location module exists, so in read-only mode the new strategy is not saved. The analysis
     * timer is left running under both strategies. Under B, analyseBatteryLevel always takes its
     * normal branch, so modules stopped by criticalBattery restart at the next tick.
     */
    private void setMeasurementStrategy(MeasurentStrategy strategy) {

        // initialize measurentStrategy
        this.measurentStrategy = strategy;

        // locationModule is null if initialization of the application fails
        if (locationModule != null) {
            // set strategy in settings component
            settingsComponent.setMeasurentStrategy(strategy);

            // set locationupdate timeout and distance interval based on
            // measurent strategy
            locationModule.setMeasurentStrategy(this.measurentStrategy);
        }

        // set battery triggers
        if (measurentStrategy == MeasurentStrategy.low_consumption_B) {
            // unregister battery receiver - it will not be used
            if (batteryLevelReceiver != null) {
                // Nulling the field keeps onDestroy and a second switch to B from unregistering
                // the same receiver twice.
                unregisterReceiver(batteryLevelReceiver);
                batteryLevelReceiver = null;
            }
        } else if (batteryLevelReceiver == null) {
            // register battery receiver
            startBatteryLevelReceiver();
        }

    }

    /**
     * Handler of incoming messages from clients.
     */
    private static class ClientMessageHandler extends Handler {
        // use a weak reference to avoid memory leaks
        private final WeakReference<MeasurementService> mService;

        /**
         * A weak reference, as in BatteryLevelReceiver, so a pending Messenger does not keep a
         * destroyed service reachable.
         */
        ClientMessageHandler(MeasurementService service) {
            mService = new WeakReference<MeasurementService>(service);
        }

        /**
         * When the service is gone or the code is unknown, the base Handler.handleMessage runs,
         * and it does nothing.
         */
        @Override
        public void handleMessage(Message msg) {
            MeasurementService service = mService.get();
            if (service == null || !service.handleMessage(msg)) {
                super.handleMessage(msg);
            }
        }
    }

}
