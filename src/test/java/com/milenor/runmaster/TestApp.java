package com.milenor.runmaster;

import com.milenor.runmaster.db.DatabaseHandlerAlarm;
import com.milenor.runmaster.db.DatabaseHandlerData;
import com.milenor.runmaster.db.DatabaseHandlerEquipment;
import com.milenor.runmaster.db.DatabaseHandlerLocation;
import com.milenor.runmaster.db.DatabaseHandlerMusic;

import java.lang.reflect.Field;

/**
 * The app under Robolectric (robolectric.properties): each test starts with new database
 * singletons, so no rows or settings of an earlier test remain.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        for (Class<?> handler : new Class<?>[]{DatabaseHandlerAlarm.class, DatabaseHandlerData.class,
                DatabaseHandlerEquipment.class, DatabaseHandlerLocation.class, DatabaseHandlerMusic.class}) {
            try {
                Field instance = handler.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        super.onCreate();
    }
}
