/*
 * Loads the operator list, which has no key, for the shared list loader. Local reads ask the
 * operator local controller for rows of the user id held by SessionSaver, with or without offset
 * and limit. Cloud reads fetch the device's operators through the injected remote controller and
 * wrap each remote DTO in a local Operator. Fetched operators are stored by one bulk insert when
 * none match stored rows, otherwise by saving each one. Local paging is on and no query limits are
 * returned.
 */
package com.valdetec.texter.components.data.listloader;

import com.valdetec.texter.activities.main.v2.controllers.OperatorLocalController;
import com.valdetec.texter.dto.Operator;
import com.valdetec.texter.framework.AndroidTexterConfiguration;
import com.valdetec.texter.util.SessionSaver;
import com.valdetec.util.CollectionUtil;
import com.valdetec.webclient2.OperatorController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.collections.CollectionUtils;

public class OperatorListLoaderComponent extends ListLoaderComponent<Void, Operator> {
    @Inject
    @Singleton
    @Named("operatorLocalController")
    private OperatorLocalController operatorLocalController;

    @Inject
    @Singleton
    @Named("operatorController")
    private OperatorController operatorController;

    public OperatorListLoaderComponent() {
        super(40, 100, "/account/operator/load", 1000L * 60 * 60 * 24);
    }

    @Override
    protected List<Operator> queryLocal(long accountId, Void key) {
        AndroidTexterConfiguration castParent = this.parent.configuration;

        // accountId is ignored; the user id from SessionSaver selects the rows.
        return this.operatorLocalController.list(SessionSaver.getInstance(castParent.context).getUserId());
    }

    @Override
    protected List<Operator> queryLocalPaging(long accountId, Void category, int offset, int limit) {
        AndroidTexterConfiguration castParent = this.parent.configuration;

        return this.operatorLocalController.list(offset, limit, SessionSaver.getInstance(castParent.context).getUserId());
    }

    @Override
    protected void updateValuesLocally(List<Operator> newValues, Void key) {
        // Nothing is stored for null or empty input, or when SessionSaver reports user id 0.
        if (CollectionUtil.isNullOrEmpty(newValues)) {
            return;
        }

        AndroidTexterConfiguration castParent = this.parent.configuration;
        if (SessionSaver.getInstance(castParent.context).getUserId() == 0) {
            return;
        }

        // The comparison uses the collection from getTempCopyWithAccountId built with the current
        // user id, while the writes below use newValues.
        Collection<Operator> tempCopy = getTempCopyWithAccountId(newValues, Operator.class, SessionSaver.getInstance(this.parent.configuration.context).getUserId());

        // Up to 10000 stored operators of the current user are loaded for comparison.
        List<Operator> operatorList = this.operatorLocalController.list(0, 10000, SessionSaver.getInstance(this.parent.configuration.context).getUserId());

        if (!CollectionUtil.isNullOrEmpty(operatorList)) {
            tempCopy.removeAll(operatorList);
        }

        // We are dealing with the scenario were all of these are new,
        // This means a bulk insert is sensible.
        if (tempCopy.size() == newValues.size()) {
            // Sizes match only when removeAll dropped nothing; e.g. 5 fetched with 1 stored match
            // leaves 4, so each of the 5 is saved separately instead.
            this.operatorLocalController.bulkInsert(newValues);
        } else {


            for (Operator newValue : newValues) {
                this.operatorLocalController.save(newValue);
            }
        }
    }

    @Override
    protected List<Operator> queryCloud(String sessionKey, Long accountId, String deviceId, Void category, int offset, int limit) {
        // Only deviceId and the configuration context reach the remote call; session key, account,
        // offset and limit are ignored.
        try {
            AndroidTexterConfiguration castParent = this.parent.configuration;

            return toLocalOperatorList(this.operatorController.list(castParent.context, deviceId));
        } catch (IOException e) {
            // Only IOException is caught, printed and turned into null; other exceptions propagate
            // to the caller.
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected String generatePreferencesKey(String cookie, Long accountId, String deviceId, Void category) {
        // The key has no category part because the key type is Void.
        return "operator_last_queried_" + deviceId + "_" + cookie + "_" + accountId;
    }

    private List<Operator> toLocalOperatorList(Collection<com.valdetec.webclient2.dto.Operator> remoteOperatorList) {
        // A null or empty remote collection returns null rather than an empty list.
        if (CollectionUtils.isEmpty(remoteOperatorList)) {
            return null;
        }

        List<Operator> output = new ArrayList<Operator>(remoteOperatorList.size());

        for (com.valdetec.webclient2.dto.Operator remoteOperator : remoteOperatorList) {
            // Null entries are skipped, so the output can be shorter than its presized capacity.
            if (remoteOperator != null) {
                output.add(new Operator(remoteOperator));
            }
        }

        return output;
    }

    @Override
    protected Integer getCloudQueryLimit(Void key) {
        return null;
    }

    @Override
    protected Integer getLocalDatabaseQueryLimit(Void key) {
        return null;
    }

    @Override
    protected boolean useLocalDatabasePaging() {
        return true;
    }
}
