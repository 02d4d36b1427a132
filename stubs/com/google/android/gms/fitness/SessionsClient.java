// Stand-in for com.google.android.gms.fitness.SessionsClient (play-services-fitness, not served).
// Google Fit is absent here: insertSession checks the request as the service does (write access
// to the session and each data type, points inside the session) and keeps accepted sessions in an
// in-memory store that getInsertedSessions() reads (for tests).
package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SessionsClient {
    private static final List<SessionInsertRequest> STORE = new ArrayList<>();

    private final GoogleSignInAccount account;

    SessionsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    /**
     * The request is checked and stored in memory at once, so the task is already complete when
     * returned and nothing reaches Google Fit.
     */
    public Task<Void> insertSession(SessionInsertRequest request) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        String problem = check(request);
        if (problem != null) {
            source.setException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, problem)));
        } else {
            synchronized (STORE) {
                STORE.add(request);
            }
            source.setResult(null);
        }
        return source.getTask();
    }

    private String check(SessionInsertRequest request) {
        List<String> scopes = account.getGrantedScopes();
        // Access is judged only from the account's granted scope strings, which in this stub come
        // from FitnessOptions.
        if (!scopes.contains("sessions.write")) {
            return "no write access to sessions";
        }
        long start = request.getSession().getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getSession().getEndTime(TimeUnit.MILLISECONDS);
        for (DataSet set : request.getDataSets()) {
            if (!scopes.contains(set.getDataType().getName() + ".write")) {
                return "no write access to " + set.getDataType().getName();
            }
            for (DataPoint p : set.getDataPoints()) {
                if (p.getStartTime(TimeUnit.MILLISECONDS) < start || p.getEndTime(TimeUnit.MILLISECONDS) > end) {
                    return "data point outside the session";
                }
            }
        }
        return null;
    }

    /** Sessions accepted so far, oldest first. */
    public static List<SessionInsertRequest> getInsertedSessions() {
        synchronized (STORE) {
            return new ArrayList<>(STORE);
        }
    }

    public static void clearInsertedSessions() {
        synchronized (STORE) {
            STORE.clear();
        }
    }
}
