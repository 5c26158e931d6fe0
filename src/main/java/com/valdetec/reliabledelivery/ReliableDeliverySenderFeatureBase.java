package com.valdetec.reliabledelivery;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.framework.Feature;
import com.valdetec.framework.config.Configuration;
import com.valdetec.framework.pubsub.Broker;
import com.valdetec.framework.pubsub.Callback;
import com.valdetec.framework.pubsub.EventData;
import com.valdetec.framework.pubsub.EventDataUtil;
import com.valdetec.framework.pubsub.UriAgent;
import com.valdetec.util.SerializingUtil;

public abstract class ReliableDeliverySenderFeatureBase<T extends Configuration, TPayload> extends Feature<T> implements Callback {

    /**
     * The binding to /delivery/send so we can watch
     */
    private final UriAgent uriAgent;

    public ReliableDeliverySenderFeatureBase(String sourceName) {
        super();

        this.uriAgent = new UriAgent("/delivery/send/" + sourceName);
    }

    @Override
    protected void onInit() {
        this.subscribe(uriAgent, this);
    }

    /**
     * All messages going into /delivery/send/{sourceName} will be handled here.
     *
     * @param eventName The event URI
     * @param envelope The parameters delivered alongside
     * @throws Exception if reading the request from the envelope fails
     */
    @Override
    public void notify(String eventName, EventData envelope) throws Exception {

        // We're expecting this class to be in the payload.
        ReliableDeliveryRequest request = EventDataUtil.getExtra(ReliableDeliveryRequest.class, envelope);

        try {
            TPayload payload = (TPayload) SerializingUtil.deserialize(request.getPayload());

            execute(payload);

            EventDataUtil.succeed((Broker) parent, eventName, envelope, uriAgent, request);
        } catch (Exception e) {
            EventDataUtil.fail((Broker) parent, eventName, envelope, uriAgent, request, e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    protected abstract void execute(TPayload payload) throws Exception;
}
