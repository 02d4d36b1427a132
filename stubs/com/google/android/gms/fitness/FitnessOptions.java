// Stand-in for com.google.android.gms.fitness.FitnessOptions (play-services-fitness, not served):
// the data types and access an app asks Google Fit for.
package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;

public final class FitnessOptions implements GoogleSignInOptionsExtension {
    public static final int ACCESS_READ = 0;
    public static final int ACCESS_WRITE = 1;

    private final List<String> scopes;

    private FitnessOptions(List<String> scopes) {
        this.scopes = scopes;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public List<String> getImpliedScopes() {
        return new ArrayList<>(scopes);
    }

    public static final class Builder {
        private final List<String> scopes = new ArrayList<>();

        public Builder accessActivitySessions(int access) {
            scopes.add("sessions." + (access == ACCESS_WRITE ? "write" : "read"));
            return this;
        }

        public Builder addDataType(DataType type, int access) {
            // Scopes in this stub are plain strings made of the type name plus ".read" or
            // ".write", not the library's OAuth scopes.
            scopes.add(type.getName() + "." + (access == ACCESS_WRITE ? "write" : "read"));
            return this;
        }

        public FitnessOptions build() {
            return new FitnessOptions(scopes);
        }
    }
}
