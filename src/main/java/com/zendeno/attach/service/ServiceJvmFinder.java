package com.zendeno.attach.service;

import com.zendeno.attach.AttachSession;
import com.zendeno.attach.AttachTarget;
import com.zendeno.attach.SessionRecord;
import com.zendeno.attach.SessionScope;
import com.zendeno.elevation.ElevationException;
import com.zendeno.elevation.ElevationFailedException;
import com.zendeno.elevation.HelperClient;
import com.zendeno.elevation.RemoteCall;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the JVMs that run as Windows services through the elevated helper.
 */
public class ServiceJvmFinder {
    /**
     * Adds the JVMs that the helper sees and that are not listed yet. Without a helper (off
     * Windows) nothing is added.
     */
    public static void findServiceJvms(List<AttachSession> jvms) throws ElevationException, ElevationFailedException, IOException {
        HelperClient client = HelperClient.getInstance();
        // Without a helper, which is the case off Windows, nothing is added.
        if (client == null)
            return;
        List<SessionRecord> records = client.request(new ListSessions());
        if (records == null)
            return;
        // Pids already listed are collected, so the helper's JVMs are added only once. add returns
        // false for a known pid, which also drops duplicates among the records.
        Set<Integer> pids = new HashSet<>();
        for (AttachSession jvm : jvms)
            pids.add(jvm.getPid());
        for (SessionRecord record : records) {
            if (pids.add(record.getPid())) {
                AttachTarget target = AttachSession.fromRecord(record);
                // fromRecord may give other kinds of target; only sessions are added to the list.
                if (target instanceof AttachSession)
                    jvms.add((AttachSession) target);
            }
        }
    }

    /**
     * Lists the JVMs of all sessions in the helper process.
     */
    public static class ListSessions implements RemoteCall<List<SessionRecord>> {
        /**
         * Transient keeps the result out of the object's serialized form.
         */
        private transient List<SessionRecord> result;

        @Override
        public List<SessionRecord> execute() {
            // The list is stored as well, so getResult returns it after execute.
            return result = SessionScope.list(SessionScope.SessionScopeType.ALL_SESSIONS);
        }

        @Override
        public List<SessionRecord> getResult() {
            return result;
        }
    }
}
