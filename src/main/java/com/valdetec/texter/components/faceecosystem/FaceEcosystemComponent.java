/*
 * Resolves display names for phone numbers as prioritized background work and publishes each name
 * found on "/faceecosystem/name/update". The two register topics take one number or a list;
 * loadFaceEcosystemName skips numbers already in loadedNames, enqueues a work unit on
 * "/app/workunit/enqueue" and then records the number. A number already in the name cache gets the
 * high priority and others the low one. The flush topic removes a number from loadedNames so that
 * a later register queues it again.
 */
package com.valdetec.texter.components.faceecosystem;

import com.valdetec.framework.Feature;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.texter.components.scheduling.PrioritizableRunnable;
import com.valdetec.texter.components.scheduling.PriorityWorkUnitRunner;
import com.valdetec.texter.framework.AndroidTexterConfiguration;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Deprecated
public class FaceEcosystemComponent extends Feature<AndroidTexterConfiguration> {

    /**
     * Numbers already queued, added at enqueue time rather than when a name arrives, so repeat
     * registrations while a lookup is pending are ignored.
     */
    private Set<String> loadedNames = new HashSet<String>();

    @Override
    protected void onInit() {
        supportFaceEcosystemEvents();
    }

    @Override
    protected void onDestroy() {
    }

    private void supportFaceEcosystemEvents() {
        subscribe("/faceecosystem/flush", new Callback() {
            @Override
            public void notify(String topic, EventData data) throws Exception {
                // Flushing only forgets the number here; it does not touch the name cache.
                String phoneNumber = EventDataUtil.getString(data);
                // the data is the name to flush out.
                loadedNames.remove(phoneNumber);
            }
        });

        subscribe("/faceecosystem/register/name", new Callback() {
            @Override
            public void notify(String topic, EventData data) throws Exception {
                List<String> phoneNumbers = EventDataUtil.getList(String.class, data);

                for (String phoneNumber : phoneNumbers) {
                    loadFaceEcosystemName(phoneNumber);
                }
            }
        });


        subscribe("/faceecosystem/register", new Callback() {
            @Override
            public void notify(String topic, EventData data) throws Exception {
                // The first extra may be a single String or a List of Strings; both become an
                // array of numbers.
                Object param = EventDataUtil.getExtra(data, 0);

                String[] contacts = null;

                if (param instanceof String) {
                    contacts = new String[]{(String) param};
                } else if (param instanceof List) {
                    contacts = (String[]) (((List) param).toArray(new String[0]));
                }

                for (String phoneNumber : contacts) {
                    loadFaceEcosystemName(phoneNumber);
                }
            }
        });
    }

    private void loadFaceEcosystemName(final String phoneNumber) {
        if (loadedNames.contains(phoneNumber)) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                getName(phoneNumber);
            }
        };
        int priority;
        // Priority is chosen by whether the name cache already has an entry for the number.
        if (FaceEcosystemNameLoaderFactory
                .getFaceEcosystemNameCache(
                        parent.configuration.context)
                .exists(phoneNumber)) {
            priority = PriorityWorkUnitRunner.PRIORITY_FACE_ECOSYSTEM_LOAD_HIGH;
        } else {
            priority = PriorityWorkUnitRunner.PRIORITY_FACE_ECOSYSTEM_LOAD_LOW;
        }
        parent.publish("/app/workunit/enqueue", new PrioritizableRunnable(runnable, priority));
        loadedNames.add(phoneNumber);
    }

    private void getName(String phoneNumber) {
        try {
            String name = FaceEcosystemNameLoaderFactory
                    .getFaceEcosystemCachedResourceLoader(
                            parent.configuration)
                    .query(phoneNumber);
            // A null name publishes nothing; exceptions are printed and swallowed, and in either
            // case the number stays in loadedNames until flushed.
            if (name != null) {
                parent.publish("/faceecosystem/name/update", phoneNumber, name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
