/*
 * Gives the Pendo analytics SDK the user's identity, built from SessionSaver and from controllers
 * pulled out of the RoboGuice injector. initSDK runs against the application and always sets the
 * visitor and account ids, but sets the detail maps only when SessionSaver reports an active
 * account. updateVisitor later switches the SDK to a visitor built from the same helpers, and it
 * fills both maps unconditionally. The visitor details differ between a session with an operator
 * record and one without.
 */
package com.valdetec.texter.util;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.google.inject.Key;
import com.google.inject.name.Names;
import com.valdetec.texter.R;
import com.valdetec.texter.activities.main.v2.controllers.LinesLocalController;
import com.valdetec.texter.activities.main.v2.controllers.OperatorLocalController;
import com.valdetec.texter.dto.Account;
import com.valdetec.texter.dto.Operator;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;

import sdk.pendo.io.Pendo;

public class PendoHelper {
  public static void initSDK(MultiDexApplication application) {
    Pendo.PendoInitParams pendoInitParams = new Pendo.PendoInitParams();
    pendoInitParams.setVisitorId(getVisitorId(application));
    pendoInitParams.setAccountId(getAccountId(application));
    if(SessionSaver.getInstance(application).isActiveAccountExists()) {
      pendoInitParams.setUserData(getVisitorData(application));
      pendoInitParams.setAccountData(getAccountData(application));
    } else {
      pendoInitParams.setUserData(null);
      pendoInitParams.setAccountData(null);
    }

    Pendo.PendoOptions pendoOptions = new Pendo.PendoOptions.Builder()
            .setFragmentIdentificationEnabled(true)
            .build();
    pendoInitParams.setPendoOptions(pendoOptions);

    // The API key comes from a string resource, and fragment identification is turned on through
    // the options above.
    Pendo.initSDK(application, application.getString(R.string.pendo_api_key), pendoInitParams);
  }

  public static void updateVisitor(Context context) {
    String visitorId = getVisitorId(context);
    String visitorAccountId = getAccountId(context);
    Map<String, String> visitorData = getVisitorData(context);
    Map<String, String> visitorAccountData = getAccountData(context);

    Pendo.switchVisitor(visitorId, visitorAccountId, visitorData, visitorAccountData);
  }

  /**
   * Returns an empty string when no lines controller is available. One line or none gives the
   * organisation form, for example "W|42" for org customer id 42. More lines give the bare
   * operator id as text.
   */
  private static String getVisitorId(Context context) {
    LinesLocalController linesLocalController=getInjectedController(LinesLocalController.class, "linesLocalController",
            context);
    if(linesLocalController==null) {
      return "";
    } else if(linesLocalController.getCount() <= 1) {
      return "W|" + SessionSaver.getInstance(context).getOrgCustomerId();
    } else {
      return SessionSaver.getInstance(context).getOperatorId() + "";
    }
  }

  private static String getAccountId(Context context) {
    return SessionSaver.getInstance(context).getOrgCustomerId() + "";
  }

  /**
   * The account details are the user id, the SSO email and the operator's active flag, which is
   * taken as "true" when no operator record matches the session's operator id.
   */
  private static Map<String, String> getAccountData(Context context) {
    Map<String,String> accountData = new HashMap<>();
    accountData.put("id", "" + SessionSaver.getInstance(context).getUserId());
    accountData.put("accountOwnerEmail", SessionSaver.getInstance(context).getSSOEmail());
    OperatorLocalController operatorController = getInjectedController(OperatorLocalController.class, "operatorLocalController", context);
    Operator operator = operatorController.get(SessionSaver.getInstance(context).getOperatorId());
    if(operator == null) {
      accountData.put("active", "true");
    } else {
      accountData.put("active", operator.isActive() + "");
    }

    return accountData;
  }

  /**
   * Without an operator record, the visitor is described as a single user: the id is "W|" plus the
   * user id, operatorId is the literal text "null", owner is true and the phone number is the
   * username. With a record, the names, owner and username come from it, the id is "W|" plus the
   * operator id, and the role is Admin only for an ADMIN account type.
   */
  private static Map<String, String> getVisitorData(Context context) {
    Map<String,String> visitorData = new HashMap<>();

    visitorData.put("email", SessionSaver.getInstance(context).getSSOEmail());
    visitorData.put("websiteDeviceId", SessionSaver.getInstance(context).getDeviceId() + "");
    visitorData.put("zwLineNumber", SessionSaver.getInstance(context).getPhoneNumber());

    OperatorLocalController operatorController = getInjectedController(OperatorLocalController.class, "operatorLocalController", context);
    Operator operator = operatorController.get(SessionSaver.getInstance(context).getOperatorId());
    if(operator == null) {
      visitorData.put("active", "true");
      visitorData.put("displayName", SessionSaver.getInstance(context).getDisplayName());
      visitorData.put("id", "W|" + SessionSaver.getInstance(context).getUserId());
      visitorData.put("operatorId", "null");
      visitorData.put("owner", "true");
      visitorData.put("role", "Single User");
      visitorData.put("username", SessionSaver.getInstance(context).getPhoneNumber());
    } else {
      visitorData.put("active", operator.isActive() + "");
      visitorData.put("displayName", operator.getDisplayName());
      visitorData.put("firstName", operator.getFirstName());
      visitorData.put("lastName", operator.getLastName());
      visitorData.put("owner", operator.isOwner() + "");
      visitorData.put("username", operator.getUsername());

      visitorData.put("id", "W|" + SessionSaver.getInstance(context).getOperatorId());
      visitorData.put("operatorId", SessionSaver.getInstance(context).getOperatorId() + "");
      visitorData.put("role", SessionSaver.getInstance(context).getType() == Account.Type.ADMIN ? "Admin" : "Operator");
    }
    return visitorData;
  }

  private static <T> T getInjectedController(Class<T> clazz, String name, Context context) {
    Key<T> key = Key.get(clazz, Names.named(name));
    return RoboGuice.getInjector(context).getInstance(key);
  }

}
