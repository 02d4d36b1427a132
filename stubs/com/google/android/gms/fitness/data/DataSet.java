// Stand-in for com.google.android.gms.fitness.data.DataSet (play-services-fitness, not served).
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DataSet {
    private final DataSource dataSource;
    private final List<DataPoint> points = new ArrayList<>();

    private DataSet(DataSource dataSource) {
        this.dataSource = dataSource;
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

    public List<DataPoint> getDataPoints() {
        return Collections.unmodifiableList(points);
    }

    public static final class Builder {
        private final DataSet set;
        private boolean built;

        private Builder(DataSource dataSource) {
            set = new DataSet(dataSource);
        }

        public Builder add(DataPoint point) {
            if (built) {
                throw new IllegalStateException("DataSet#build() has already been called.");
            }
            // Sources are compared by reference in this stub, so a DataSource built separately
            // with the same settings is refused.
            if (point.getDataSource() != set.dataSource) {
                throw new IllegalArgumentException("Conflicting data sources found");
            }
            set.points.add(point);
            return this;
        }

        public DataSet build() {
            if (built) {
                throw new IllegalStateException("DataSet#build() has already been called.");
            }
            built = true;
            return set;
        }
    }
}
