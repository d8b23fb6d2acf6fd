/*
 * Registers, updates and polls OAuth clients over HTTP, and saves client settings to a properties
 * file under the bootstrap configuration location. generateClient turns a property map into a
 * ClientBean; registerNewClient POSTs it to "/oauth/register", while updateClient (PUT) and
 * pollClient (GET) target the client's own registration URI and authenticate with its bearer
 * registration token. All three send through requestForClient, which checks status and content
 * type and parses the JSON body into either a new ClientBean or an error that is thrown.
 * writeOauthProperties turns a ClientBean or a map into Properties and writes them to disk, and
 * validateAndGetUserFilePath checks a user-supplied file path.
 */
package com.bm.xchange.toolkit.cli.remote.http.client;

import com.bm.xchange.toolkit.bootstrap.BootstrapConf;
import com.bm.xchange.toolkit.cli.CommonConstants;
import com.bm.xchange.toolkit.cli.remote.http.HttpParamManager;
import com.bm.xchange.toolkit.cli.remote.http.auth.AuthParamUtil;
import com.bm.xchange.toolkit.cli.util.FatalCommandException;
import com.bm.xchange.toolkit.cli.util.ReturnCode;
import com.bm.xchange.toolkit.io.file.FileSystem;
import com.bm.xchange.toolkit.json.parse.JsonParser;
import com.bm.xchange.toolkit.json.parse.PushParseHandler;
import com.bm.xchange.toolkit.json.serialize.JsonSerializer;
import com.bm.xchange.toolkit.json.serialize.SerializationException;
import com.bm.xchange.toolkit.json.syntax.JsonSyntaxException;
import com.bm.xchange.toolkit.net.auth.oauth.client.endpoint.register.ClientBean;
import com.bm.xchange.toolkit.net.auth.oauth.client.endpoint.register.ClientBuilder;
import com.bm.xchange.toolkit.net.auth.oauth.client.endpoint.register.ClientPushHandler;
import com.bm.xchange.toolkit.net.auth.oauth.client.endpoint.register.ErrorPushHandler;
import com.bm.xchange.toolkit.net.http.HttpStatus;
import com.bm.xchange.toolkit.net.http.client.HttpClientFactory;
import com.bm.xchange.toolkit.net.http.client.HttpConnector;
import com.bm.xchange.toolkit.net.http.client.auth.AuthHeaderFormatter;
import com.bm.xchange.toolkit.net.http.client.conf.RemoteConf;
import com.bm.xchange.toolkit.net.http.client.flow.HttpFlowFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

/**
 * Holds no mutable state of its own; every field is a collaborator supplied through the
 * constructor, so each call builds its own HTTP client and request builders.
 */
public class PublicClientService
        implements ClientService
{
    private final FileSystem fileSystem;
    private final ClientPropertyService initPropertyService;

    private final HttpParamManager httpParamManager;
    private final HttpClientFactory httpClientFactory;
    private final HttpConnector httpConnector;
    private final HttpFlowFactory httpFlowFactory;
    private final JsonSerializer jsonSerializer;
    private final JsonParser jsonParser;
    private final AuthHeaderFormatter authHeaderFormatter;

    /**
     * Each argument is rejected with a NullPointerException when null, so a missing collaborator
     * fails at construction rather than on first use.
     */
    public PublicClientService(
            FileSystem fileSystem,
            ClientPropertyService initPropertyService,
            HttpParamManager httpParamManager,
            AuthHeaderFormatter authHeaderFormatter,
            HttpClientFactory httpClientFactory,
            HttpConnector httpConnector,
            HttpFlowFactory httpFlowFactory,
            JsonSerializer jsonSerializer,
            JsonParser jsonParser)
    {
        this.fileSystem = Objects.requireNonNull(fileSystem);
        this.initPropertyService = Objects.requireNonNull(initPropertyService);

        this.httpParamManager = Objects.requireNonNull(httpParamManager);
        this.authHeaderFormatter = Objects.requireNonNull(authHeaderFormatter);
        this.httpClientFactory = Objects.requireNonNull(httpClientFactory);
        this.httpFlowFactory = Objects.requireNonNull(httpFlowFactory);
        this.httpConnector = Objects.requireNonNull(httpConnector);
        this.jsonSerializer = Objects.requireNonNull(jsonSerializer);
        this.jsonParser = Objects.requireNonNull(jsonParser);
    }

    // FILE VALIDATION OPERATIONS //

    @Override
    public Path validateAndGetUserFilePath(String path)
            throws FatalCommandException
    {
        // The string is resolved through the injected FileSystem against the platform default file
        // system, so the absolute-path rule below follows that platform's syntax.
        Path filePath = this.fileSystem.getPath(FileSystems.getDefault(), path);
        // Relative paths are rejected before any existence check, so a path such as
        // "conf/client.properties" is reported as invalid even if it exists relative to the
        // working directory.
        if (!filePath.isAbsolute()) {
            throw new FatalCommandException(ReturnCode.USER_ERROR,
                    console -> console.printf(
                            "%s is not an valid path.",
                            path));
        }

        if (!this.fileSystem.exists(filePath)) {
            throw new FatalCommandException(ReturnCode.USER_ERROR,
                    "File: %s does not exist.",
                    path);
        }

        try {
            // The permission check can fail in two ways: a false result is reported as permission
            // denied, while an IOException from the check itself is reported as an unacceptable
            // format; both use USER_ERROR.
            if (!this.fileSystem.isFileUserReadWriteOnly(filePath)) {
                throw new FatalCommandException(ReturnCode.USER_ERROR,
                        console -> {
                            console.printf("Permission Denied.");
                            console.printf(
                                    "You are not allowed to access given configuration file.");
                        });
            }
        }
        catch (IOException ex) {
            throw new FatalCommandException(ReturnCode.USER_ERROR,
                    console -> {
                        console.printf("Unacceptable Format.");
                        console.printf(
                                "Given configuration file is not in the expected format."
                                        + " Please check init tool help.%n");
                    });
        }

        return filePath;
    }

    // CONFIGURATION OPERATIONS //

    @Override
    public Properties writeOauthProperties(Map<String, String> propertyMap,
            BootstrapConf bootStrapConf)
            throws FatalCommandException
    {
        // A missing or blank OAuth file name in the bootstrap falls back to "oauth"; the chosen
        // name is then resolved to a full path by getConfFileLocation.
        String oAuthPath = (null != bootStrapConf.getOAuthFile() && !bootStrapConf.getOAuthFile().isBlank())
                ? bootStrapConf.getOAuthFile() : "oauth";
        Path oauth = bootStrapConf.getConfFileLocation(oAuthPath);
        // generateProperties decides which entries of the map end up in the Properties that are
        // written.
        Properties properties = this.initPropertyService.generateProperties(propertyMap);

        // The test is on the resolved name, so a bootstrap that explicitly names "oauth" takes the
        // same branch as the default and gets no forced client.name entry.
        if (!"oauth".equals(oAuthPath)) {
            // The file for a named client always records client.name, even when generateProperties
            // would not keep it. If propertyMap has no client.name, it is recorded empty, since
            // Properties refuses a null value.
            properties.put("client.name", propertyMap.getOrDefault("client.name", ""));
        }

        try {
            // On success the very Properties object that was written is returned, including any
            // client.name added above; a write failure becomes RESOURCE_ERROR.
            this.fileSystem.writePropertiesFile(
                    oauth,
                    StandardCharsets.UTF_8,
                    properties);
            return properties;
        }
        catch (IOException e) {
            throw new FatalCommandException(ReturnCode.RESOURCE_ERROR, console -> {
                console.printf("Access Denied.%n");
                console.printf(
                        "You will be able to use this toolkit once OAuth configuration is initialized.%n");
            });
        }
    }

    /**
     * Flattens the ClientBean and host into the property keys used by the map overload, then
     * delegates to it, so file naming and writing follow the same rules.
     */
    @Override
    public Properties writeOauthProperties(ClientBean client, String host, BootstrapConf bootStrapConf)
            throws FatalCommandException
    {
        Map<String, String> properties = new HashMap<>();

        addIfNotNull(properties, "host.name", host);
        addIfNotNull(properties, "client.id", client.getClientId());
        addIfNotNull(properties, "client.secret", client.getClientSecret());
        addIfNotNull(properties, "client.name", client.getClientName());
        addIfNotNull(properties, "software.version", client.getSoftwareVersion());
        addIfNotNull(properties, "registration.client.uri", client.getRegistrationClientUri());
        addIfNotNull(properties, "registration.access.token", client.getRegistrationAccessToken());

        addIfNotNull(properties, "scope", client.getScope());
        addIfNotNull(properties, "remote.protocol", client.getRemoteProtocol());

        final List<String> redirects = client.getRedirectUris();
        if (redirects != null && redirects.size() > 0) {
            try {
                URI redirectUri = URI.create(redirects.get(0));
                addIfNotNull(properties, "endpoint.redirection.port",
                        String.valueOf(redirectUri.getPort()));
            }
            catch (Exception ignored) {
            }
        }

        return writeOauthProperties(properties, bootStrapConf);
    }

    /**
     * Skips blank strings as well as null, so a value such as "  " never reaches the map and its
     * key stays absent.
     */
    private void addIfNotNull(Map<String, String> propMap, String prop, String value)
    {
        if (value != null && !value.isBlank()) {
            propMap.put(prop, value);
        }
    }

    // CLIENT GENERATE AND TRANSFER //

    @Override
    public ClientBean generateClient(Map<String, String> props, boolean forUpdates)
            throws FatalCommandException
    {
        // These grant types, software id and version, token auth method and response type are
        // fixed and do not depend on the props.
        ClientBuilder builder = new ClientBuilder();
        builder
                .addGrantType("refresh_token")
                .addGrantType("authorization_code")
                .setSoftwareId("cpq-devhub-cli")
                .setSoftwareVersion("21.1.0")
                .setTokenEndpointAuthMethod("client_secret_basic")
                .addResponseType("code")
        ;

        // Long.valueOf sits inside the try below, so a non-numeric port such as "80a" ends as the
        // USER_ERROR "Unable to construct redirect_urls".
        String port = props.getOrDefault(
                "endpoint.redirection.port",
                CommonConstants.PORT_DEFAULT_VALUE);

        try {
            String redirectURI = AuthParamUtil.createRedirectURI(

                    Long.valueOf(port));
            // Any failure in this block, from number parsing, building the URI or rejecting a
            // malformed one, is caught as Throwable and turned into the same USER_ERROR.
            URI.create(redirectURI); // test for validity
            builder.addRedirectUri(redirectURI);
        }
        catch (Throwable e) {
            throw new FatalCommandException(ReturnCode.USER_ERROR,
                    "Unable to construct redirect_urls");
        }

        // Without a "scope" entry the default values are joined with single spaces, so entries "a"
        // and "b" give the scope "a b".
        String scope = props.getOrDefault(
                "scope",
                String.join(" ", CommonConstants.SCOPE_DEFAULT_VALUE));
        builder.setScope(scope);

        // containsKey is used, so a key present with an empty value still sets that empty name.
        if (props.containsKey("client.name")) {
            builder.setClientName(props.get("client.name"));
        }

        // Identity and registration credentials are copied only for updates; a client built for a
        // new registration carries no id, secret or registration token even when props holds them.
        if (forUpdates) {
            if (props.containsKey("client.id")) {
                builder.setClientId(props.get("client.id"));
            }
            if (props.containsKey("client.secret")) {
                builder.setClientSecret(props.get("client.secret"));
            }
            if (props.containsKey("registration.access.token")) {
                builder.setRegistrationAccessToken(props.get("registration.access.token"));
            }
            if (props.containsKey("registration.client.uri")) {
                builder.setRegistrationClientUri(props.get("registration.client.uri"));
            }
        }

        return builder.build();
    }

    @Override
    public ClientBean registerNewClient(ClientBean client, RemoteConf remoteConf)
            throws FatalCommandException
    {
        // httpParamManager points the fresh builders at the configured remote with the fixed
        // registration path.
        HttpClient.Builder httpClient = this.httpClientFactory.newClientBuilder();
        HttpRequest.Builder httpRequest = this.httpClientFactory.newRequestBuilder();
        this.httpParamManager.prepareRequest(
                remoteConf,
                "/oauth/register",
                httpClient,
                httpRequest);

        httpRequest.setHeader("Content-Type", "application/json");

        // serialize client and send
        try {
            // A serialization failure becomes RESOURCE_ERROR before any request is sent.
            String jsonBody = this.jsonSerializer.stringify(client);
            httpRequest.POST(HttpRequest.BodyPublishers.ofString(jsonBody, StandardCharsets.UTF_8));
        }
        catch (SerializationException e) {
            throw new FatalCommandException(ReturnCode.RESOURCE_ERROR,
                    "Unable to prepare client payload%n");
        }

        return requestForClient(httpClient, httpRequest);
    }

    @Override
    public ClientBean updateClient(ClientBean client, RemoteConf remoteConf)
            throws FatalCommandException
    {
        HttpClient.Builder httpClient = this.httpClientFactory.newClientBuilder();
        HttpRequest.Builder httpRequest = this.httpClientFactory.newRequestBuilder();

        // The token and registration URI are validated before the body is serialized, so a client
        // without a token fails with USER_ERROR and nothing is sent.
        prepareRequest(client, remoteConf, httpClient, httpRequest);

        // now send the request body and get the results
        try {
            String jsonBody = this.jsonSerializer.stringify(client);
            httpRequest.PUT(HttpRequest.BodyPublishers.ofString(jsonBody, StandardCharsets.UTF_8));
        }
        catch (SerializationException e) {
            throw new FatalCommandException(ReturnCode.RESOURCE_ERROR,
                    "Unable to prepare client payload%n");
        }

        return requestForClient(httpClient, httpRequest);
    }

    /**
     * Sets the bearer Authorization header from the registration access token, then checks that
     * the registration URI's host equals the configured remote host, and hands only that URI's
     * path to httpParamManager, so the request is built from remoteConf plus a path such as
     * "/oauth/register/abc".
     */
    private void prepareRequest(ClientBean client, RemoteConf remoteConf, HttpClient.Builder httpClient,
            HttpRequest.Builder httpRequest)
            throws FatalCommandException
    {
        // authenticate with the client's registration access token
        httpRequest.setHeader("Content-Type", "application/json");
        try {
            String token = client.getRegistrationAccessToken();
            if (token == null || token.isBlank()) {
                throw new FatalCommandException(ReturnCode.USER_ERROR,
                        "The client auth token is missing.%n");
            }

            // An IOException or IllegalArgumentException from formatting the header is reported as
            // an invalid token.
            String authString = authHeaderFormatter.getTokenHeaderValue("Bearer", token);
            httpRequest.setHeader("Authorization", authString);
        }
        catch (IOException | IllegalArgumentException e) {
            throw new FatalCommandException(ReturnCode.USER_ERROR,
                    "The client auth token is invalid.%n");
        }

        // Target the client *registration* url. Its host must match the configured remote host.
        String regClientUrl = client.getRegistrationClientUri();
        if (regClientUrl == null || regClientUrl.isBlank()) {
            throw new FatalCommandException(ReturnCode.USER_ERROR,
                    "Client registration endpoint is missing");
        }

        try {
            URI targetUri = URI.create(regClientUrl);
            String targetUriHost = targetUri.getHost();
            // The host comparison is an exact string match, and a URI with no host, such as a bare
            // "/register/abc", yields null and is rejected too.
            if (targetUriHost == null || !targetUriHost.equals(remoteConf.getHost())) {
                throw new FatalCommandException(ReturnCode.USER_ERROR,
                        "The provided client registration endpoint (%s) does not match the expected host (%s).%n",

                        targetUri.getHost(),
                        remoteConf.getHost());
            }

            this.httpParamManager.prepareRequest(remoteConf, targetUri.getPath(), httpClient, httpRequest);
        }
        catch (IllegalArgumentException e) {
            throw new FatalCommandException(ReturnCode.USER_ERROR,
                    "Client registration is invalid");
        }
    }

    @Override
    public ClientBean pollClient(ClientBean client, RemoteConf remoteConf)
            throws FatalCommandException
    {
        HttpClient.Builder httpClient = this.httpClientFactory.newClientBuilder();
        HttpRequest.Builder httpRequest = this.httpClientFactory.newRequestBuilder();

        prepareRequest(client, remoteConf, httpClient, httpRequest);
        // The GET carries no body; the Content-Type header set by prepareRequest stays on the
        // request.
        httpRequest.GET(); // polling is a get

        return requestForClient(httpClient, httpRequest);
    }

    private ClientBean requestForClient(HttpClient.Builder httpClient, HttpRequest.Builder httpRequest)
            throws FatalCommandException
    {
        httpRequest.setHeader("Accept", "application/json");

        HttpResponse<InputStream> response;
        try {
            response = httpConnector.send(
                    httpClient,
                    httpRequest,
                    this.httpFlowFactory.responseOfInputStream());

            // 401 and 400 are accepted along with 200 and 201 so that their JSON error body can be
            // read below instead of failing here.
            httpConnector.verifyResponseBasic(
                    response,
                    Set.of(HttpStatus.OK, HttpStatus.CREATED, HttpStatus.UNAUTHORIZED, HttpStatus.BAD_REQUEST),
                    Set.of("application/json"));
        }
        catch (IOException | InterruptedException e) {
            // The request builder is copied before build so the host can be named in the message
            // without using the original builder.
            throw new FatalCommandException(ReturnCode.RESOURCE_ERROR,

                    "Unable to connect to: %s%n",
                    httpRequest.copy().build().uri().getHost());
        }

        int statusCode = response.statusCode();

        // Any 2xx status is read as a client, so both a 200 from a poll or update and a 201 from a
        // registration produce a ClientBean; every other status passed above goes to the error
        // path.
        if (200 <= statusCode && statusCode < 300) {
            // read client and transform into useful data
            ClientPushHandler clientHandler = new ClientPushHandler();
            readJson(clientHandler, response.body());
            // The handler fills a builder while the JSON is pushed through it, so build is called
            // only after parsing has completed.
            return clientHandler.getBuilder().build();
        }

        // read error details from the response
        ErrorPushHandler errorHandler = new ErrorPushHandler();
        readJson(errorHandler, response.body());

        // Error and description fall back to "<unknown>" when the body lacks them, so a 400
        // without details still yields a readable RESOURCE_ERROR.
        throw new FatalCommandException(ReturnCode.RESOURCE_ERROR, "Error from server: %s%nReason:  %s%n",
                errorHandler.getError().orElse("<unknown>"), errorHandler.getErrorDesc().orElse("<unknown>"));
    }

    private void readJson(PushParseHandler handler, InputStream is)
            throws FatalCommandException
    {
        // The body is buffered and decoded as UTF-8, and closing the reader at the end of the try
        // also closes the response stream it wraps.
        try (Reader reader = new InputStreamReader(new BufferedInputStream(is), StandardCharsets.UTF_8)) {
            this.jsonParser.pushParse(reader, handler);
        }
        catch (JsonSyntaxException | IOException e) {
            // Both malformed JSON and read failures collapse into this single RESOURCE_ERROR.
            throw new FatalCommandException(ReturnCode.RESOURCE_ERROR,
                    "Unable to read response from server%n");
        }
    }
}
