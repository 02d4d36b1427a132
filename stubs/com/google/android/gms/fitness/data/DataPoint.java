// Stand-in for com.google.android.gms.fitness.data.DataPoint (play-services-fitness, not served).
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class DataPoint {
    private final DataSource dataSource;
    private final Value[] values;
    private long startNanos;
    private long endNanos;

    private DataPoint(DataSource dataSource) {
        this.dataSource = dataSource;
        this.values = new Value[dataSource.getDataType().getFields().size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = new Value(dataSource.getDataType().getFields().get(i).getFormat());
        }
    }

    public static Builder builder(DataSource dataSource) {
        return new Builder(dataSource);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public DataType getDataType() {
        return dataSource.getDataType();
    }

    public Value getValue(Field field) {
        return values[getDataType().indexOf(field)];
    }

    public long getTimestamp(TimeUnit unit) {
        return unit.convert(endNanos, TimeUnit.NANOSECONDS);
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startNanos, TimeUnit.NANOSECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endNanos, TimeUnit.NANOSECONDS);
    }

    public static final class Builder {
        private final DataPoint point;
        private boolean built;

        private Builder(DataSource dataSource) {
            point = new DataPoint(dataSource);
        }

        private void checkNotBuilt() {
            if (built) {
                throw new IllegalStateException("Builder should not be mutated after calling #build.");
            }
        }

        public Builder setTimestamp(long timestamp, TimeUnit unit) {
            checkNotBuilt();
            point.startNanos = unit.toNanos(timestamp);
            point.endNanos = point.startNanos;
            return this;
        }

        public Builder setTimeInterval(long start, long end, TimeUnit unit) {
            checkNotBuilt();
            point.startNanos = unit.toNanos(start);
            point.endNanos = unit.toNanos(end);
            return this;
        }

        public Builder setField(Field field, float value) {
            checkNotBuilt();
            point.getValue(field).setFloat(value);
            return this;
        }

        public Builder setField(Field field, int value) {
            checkNotBuilt();
            point.getValue(field).setInt(value);
            return this;
        }

        public DataPoint build() {
            checkNotBuilt();
            built = true;
            return point;
        }
    }
}
