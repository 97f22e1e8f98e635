/*
 * Reads a raw JSON resource once, in the constructor, and checks it into OAuth settings: client
 * id, scope, redirect URI, and either a discovery URI or explicit authorization, token and
 * (without a client id) registration endpoints. loadConfiguration fills the fields in a fixed
 * order and stops at the first failure, so fields after that point stay unset and the reason is
 * kept in configurationError. The validation helpers build on each other, each adding checks to
 * the one before: getOptionalString, then getRequiredString, then parseUri, then parseHttpUri.
 * getConnectionBuilder picks how connections are opened from the https_required flag.
 */
package com.lorvadex.spaces.passwordrecovery.oauth;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.lorvadex.android.ssm.SystemPropertyUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import net.openid.appauth.connectivity.ConnectionBuilder;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import okio.Buffer;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed OAuth configuration for passwordrecovery.
 */
public final class OAuthConfiguration {

    private static final String TAG = OAuthConfiguration.class.getSimpleName();

    private final Context context;
    private final Resources resources;
    /**
     * Parsed JSON root, set at the start of loadConfiguration; every helper that reads a key uses
     * it, so they only work after parsing has succeeded.
     */
    private JSONObject config;

    private final int configResId;

    /**
     * Filled only when discovery_uri is present; otherwise the authorization and token endpoint
     * fields below are filled instead.
     */
    private Uri discoveryUri;
    private Uri registrationEndpointUri;
    private Uri authorizationEndpointUri;
    private Uri tokenEndpointUri;

    private String clientId;
    private String scope;
    private Uri redirectUri;

    private String configurationError;

    /**
     * Assigned as the last step of loading, so if loading throws earlier it keeps the Java default
     * of false.
     */
    private boolean httpsRequired;

    /**
     * Creates configuration by reading the given raw JSON resource.
     *
     * @param context  context to be used
     * @param configID the related resource id
     */
    public OAuthConfiguration(Context context, int configID) {
        this.context = context;
        this.configResId = configID;
        this.resources = context.getResources();

        // Configuration problems never escape the constructor. The message is kept in
        // configurationError (getConfigurationError), and any field not reached before the failure
        // stays null.
        try {
            loadConfiguration(configID);
        } catch (InvalidConfigurationException ex) {
            configurationError = ex.getMessage();
        }
    }

    /** Why the configuration is invalid, or null when it is valid. */
    public String getConfigurationError() {
        return configurationError;
    }

    public String getClientId() {
        return clientId;
    }

    public String getScope() {
        return scope;
    }

    public Uri getRedirectUri() {
        return redirectUri;
    }

    public Uri getDiscoveryUri() {
        return discoveryUri;
    }

    public Uri getAuthorizationEndpointUri() {
        return authorizationEndpointUri;
    }

    public Uri getTokenEndpointUri() {
        return tokenEndpointUri;
    }

    public Uri getRegistrationEndpointUri() {
        return registrationEndpointUri;
    }

    public boolean isHttpsRequired() {
        return httpsRequired;
    }

    /**
     * With https required this is the library's default builder; otherwise an inline builder opens
     * a connection for whatever scheme the URI carries, which lets plain http endpoints be used.
     */
    public ConnectionBuilder getConnectionBuilder() {
        return isHttpsRequired()
                ? DefaultConnectionBuilder.INSTANCE
                : new ConnectionBuilder() {
                    @Override
                    public HttpURLConnection openConnection(Uri uri) throws IOException {
                        // URL.openConnection returns a URLConnection; for http and https URLs it
                        // is an HttpURLConnection, which the cast needs.
                        return (HttpURLConnection) new URL(uri.toString()).openConnection();
                    }
                };
    }

    private void loadConfiguration(int configID) throws InvalidConfigurationException {
        // The whole resource is read into the buffer and then decoded as UTF-8; try-with-resources
        // closes the raw stream on success and on failure.
        Buffer buffer = new Buffer();
        try (BufferedSource bufferedSource = Okio.buffer(Okio.source(resources.openRawResource(configID)))) {
            bufferedSource.readAll(buffer);
            config = new JSONObject(buffer.readString(Charset.forName("UTF-8")));
        } catch (IOException ex) {
            // Read and parse errors are wrapped in the single exception type the constructor
            // catches.
            throw new InvalidConfigurationException("Failed to read configuration: " + ex.getMessage());
        } catch (JSONException ex) {
            throw new InvalidConfigurationException("Unable to parse configuration: " + ex.getMessage());
        }

        // client_id may be absent because it can come from dynamic registration instead; scope and
        // redirect_uri must be present.
        clientId = getOptionalString("client_id");
        scope = getRequiredString("authorization_scope");
        redirectUri = parseUri("redirect_uri");

        // Must run after redirectUri is assigned, because isRedirectUriHandled reads that field.
        if (!isRedirectUriHandled()) {
            throw new InvalidConfigurationException(
                    "redirect_uri is not handled by any activity in this app! "
                            + "Ensure that the appAuthRedirectScheme in your build.gradle file "
                            + "is correctly configured, or that an appropriate intent filter "
                            + "exists in your app manifest.");
        }

        // A blank or whitespace-only discovery_uri also counts as absent and takes this branch.
        if (getOptionalString("discovery_uri") == null) {
            authorizationEndpointUri =
                    parseHttpUri("authorization_endpoint_uri");
            tokenEndpointUri = parseHttpUri("token_endpoint_uri");

            // client ID can be provided in configuration, or obtained through dynamic registration
            if (clientId == null) {
                // The registration endpoint is demanded only when there is no client id to
                // register for.
                registrationEndpointUri =
                        parseHttpUri("registration_endpoint_uri");
            }

        } else {
            this.discoveryUri = parseHttpUri("discovery_uri");
            // A setting points the discovery at another OpenID server (host:port).
            String server = SystemPropertyUtils.getProperty("persist.sys.oauth_server", "");
            if (!server.isEmpty()) {
                // Only the authority (host and port) is replaced; scheme, path and everything else
                // parsed from discovery_uri are kept.
                discoveryUri = discoveryUri.buildUpon().encodedAuthority(server).build();
            }
        }

        // A missing key defaults to true.
        httpsRequired = config.optBoolean("https_required", true);
    }

    /**
     * Returns the trimmed value, or null for a missing key or one whose value is empty or only
     * whitespace; for example "  abc " gives "abc" and "   " gives null.
     */
    private String getOptionalString(String key) {
        String value = config.optString(key);
        if (value == null) {
            return null;
        }

        value = value.trim();
        if (TextUtils.isEmpty(value)) {
            return null;
        }

        return value;
    }

    /**
     * The exception message names the key, so configurationError shows which setting is missing.
     */
    private String getRequiredString(String key) throws InvalidConfigurationException {
        String value = getOptionalString(key);
        if (value == null) {
            throw new InvalidConfigurationException(
                    key + " is required but not specified in the configuration");
        }

        return value;
    }

    Uri parseUri(String key) throws InvalidConfigurationException {
        String uriStr = getRequiredString(key);
        Uri uri;
        try {
            uri = Uri.parse(uriStr);
        } catch (Throwable ex) {
            throw new InvalidConfigurationException(key + " could not be parsed", ex);
        }

        // Needs a scheme and a scheme-specific part starting with a slash, so an opaque URI such
        // as "mailto:x" is rejected here.
        if (!uri.isHierarchical() || !uri.isAbsolute()) {
            throw new InvalidConfigurationException(key + " must be hierarchical and absolute");
        }

        if (!TextUtils.isEmpty(uri.getEncodedUserInfo())) {
            throw new InvalidConfigurationException(key + " must not have user info");
        }

        if (!TextUtils.isEmpty(uri.getEncodedQuery())) {
            throw new InvalidConfigurationException(key
                    + " must not have query parameters");
        }

        if (!TextUtils.isEmpty(uri.getEncodedFragment())) {
            throw new InvalidConfigurationException(key + " must not have a fragment");
        }

        return uri;
    }

    Uri parseHttpUri(String key) throws InvalidConfigurationException {
        Uri uri = parseUri(key);

        String scheme = uri.getScheme();
        if (TextUtils.isEmpty(scheme)
                || (!"http".equals(scheme) && !"https".equals(scheme))) {
            throw new InvalidConfigurationException(key
                    + " must have an http or https scheme");
        }

        return uri;
    }

    private boolean isRedirectUriHandled() {
        // verify that the redirect URI is handled by some activity in this app
        Intent redirectIntent = new Intent();
        // Limiting the intent to this package means an activity in another app that handles the
        // URI does not count.
        redirectIntent.setPackage(context.getPackageName());
        redirectIntent.setAction(Intent.ACTION_VIEW);
        redirectIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        redirectIntent.setData(redirectUri);

        PackageManager pm = context.getPackageManager();
        // True when at least one activity here declares a browsable VIEW filter that matches
        // redirectUri.
        if (pm.queryIntentActivities(redirectIntent, 0).isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * Indicates the configuration is not valid.
     */
    public static final class InvalidConfigurationException extends Exception {

        /**
         * Constructors are package-private, so outside code can catch this exception but not
         * create one.
         */
        InvalidConfigurationException(String reason) {
            super(reason);
        }

        InvalidConfigurationException(String reason, Throwable cause) {
            super(reason, cause);
        }

    }
}
