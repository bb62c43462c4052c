package com.renrovik.client.utils;

import com.renrovik.client.sdk.UserData;
import com.renrovik.server.apis.Constants;
import com.renrovik.server.apis.ServerAPIFactory;

public class DependencyResolver {
    public ServerAPIFactory getServerAPIFactory(String endpoint) {
        return ServerAPIFactory.getFactory(endpoint);
    }

    /**
     * The host from Constants for env is always reached over https.
     */
    public AwsFileUploader getAwsFileUploader(UserData userData, String env) {
        return new AwsFileUploader(userData.getToken(), userData.getUserId(), "https://" + Constants.getConstants(env).getHost());
    }
}
