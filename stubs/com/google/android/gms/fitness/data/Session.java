// Stand-in for com.google.android.gms.fitness.data.Session (play-services-fitness, not served).
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class Session {
    private final String name, identifier, activity;
    private final long startMillis, endMillis, activeMillis;

    private Session(Builder b) {
        name = b.name;
        identifier = b.identifier;
        activity = b.activity;
        startMillis = b.startMillis;
        endMillis = b.endMillis;
        activeMillis = b.activeMillis;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getActivity() {
        return activity;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public long getActiveTime(TimeUnit unit) {
        return unit.convert(activeMillis, TimeUnit.MILLISECONDS);
    }

    public static final class Builder {
        private String name, identifier, activity = "unknown";
        private long startMillis, endMillis, activeMillis;

        public Builder setName(String name) {
            if (name.length() > 100) {
                throw new IllegalArgumentException("Session name cannot exceed 100 characters");
            }
            this.name = name;
            return this;
        }

        public Builder setIdentifier(String identifier) {
            if (identifier == null || identifier.trim().isEmpty()) {
                throw new IllegalArgumentException("identifier must not be empty");
            }
            this.identifier = identifier;
            return this;
        }

        /** The activity as a FitnessActivities name, e.g. "running". */
        public Builder setActivity(String activity) {
            this.activity = activity;
            return this;
        }

        public Builder setStartTime(long time, TimeUnit unit) {
            if (time <= 0) {
                throw new IllegalStateException("Start time should be positive.");
            }
            startMillis = unit.toMillis(time);
            return this;
        }

        public Builder setEndTime(long time, TimeUnit unit) {
            if (time < 0) {
                throw new IllegalStateException("End time should be positive.");
            }
            endMillis = unit.toMillis(time);
            return this;
        }

        public Builder setActiveTime(long time, TimeUnit unit) {
            activeMillis = unit.toMillis(time);
            return this;
        }

        public Session build() {
            if (startMillis <= 0) {
                throw new IllegalStateException("Start time should be specified.");
            }
            if (endMillis != 0 && endMillis < startMillis) {
                throw new IllegalStateException("End time should be later than start time.");
            }
            if (identifier == null) {
                identifier = (name == null ? "" : name) + startMillis;
            }
            return new Session(this);
        }
    }
}
