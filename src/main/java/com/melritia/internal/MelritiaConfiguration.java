/*
 * Holds settings read once from "melritia.xml" in the working directory using Apache Commons
 * Configuration. The results are kept in a lazily created singleton. It covers activation values,
 * proxy settings, runtime options, a reference list and a name-to-path map of dependencies. When
 * the file is absent or fails to parse, getConfigurationFoundAndValid reports false and unread
 * values keep their defaults or null. Proxy overrides set through the static method replace the
 * XML proxy values, but only if set before the instance is first built.
 */
package com.melritia.internal;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MelritiaConfiguration {
    private String _activationUsername;
    private String _activationLicencekey;
    private String _activationEmail;
    private boolean _configurationFound;
    private List<String> _references;
    private Map<String, String> _dependenciesPaths;
    private String _apartmentState;
    private String _framework;
    /**
     * Default used when the XML has no non-empty licenseDirectory.
     */
    private String _licDirPath = ".\\";
    private String _activationRelay;
    private String _activationRelaySignature;
    private boolean _useLegacyExceptions;
    /**
     * Null means JniConnection extracts native files with File.createTempFile into the system temp
     * directory.
     */
    private String _temporaryPath = null;
    private String _customId = null;
    /**
     * Name of the field HandleAccessor reads reflectively.
     */
    private String _privateHandleName = "handle";
    private String _proxyHost;
    private String _proxyUsername;
    private String _proxyPassword;
    private String _proxyDomain;

    /**
     * Static so they survive until getInstance first builds the instance and copies them in.
     */
    private static String _proxyHostOverwrite;
    private static String _proxyUsernameOverwrite;
    private static String _proxyPasswordOverwrite;
    private static String _proxyDomainOverwrite;
    private static boolean _overwriteProxySettings = false;

    private static MelritiaConfiguration _instance;
    /**
     * Built on first call only; the constructor never runs again, so later edits to the XML file
     * are not seen.
     */
    public static MelritiaConfiguration getInstance() {
        if (_instance == null)
            _instance = new MelritiaConfiguration();
        return _instance;
    }

    /**
     * Must be called before the first getInstance to take effect, because the constructor checks
     * the flag only once.
     */
    public static void OverwriteXMLProxySettings(String proxyHost, String proxyUsername, String proxyPassword, String proxyDomain) {
        _proxyHostOverwrite = proxyHost;
        _proxyUsernameOverwrite = proxyUsername;
        _proxyPasswordOverwrite = proxyPassword;
        _proxyDomainOverwrite = proxyDomain;

        _overwriteProxySettings = true;
    }

    private MelritiaConfiguration() {
        // Early return leaves _references and _dependenciesPaths null, so their getters return
        // null rather than empty collections.
        if (!new File("melritia.xml").exists()) {
            _configurationFound = false;
            return;
        }
        try {
            XMLConfiguration xml = new XMLConfiguration("melritia.xml");
            _activationLicencekey = xml.getString("activation.licencekey");
            _activationEmail = xml.getString("activation.email");
            _activationRelay = xml.getString("activation.relay");
            _activationRelaySignature = xml.getString("activation.relaySignature");
            _customId = xml.getString("activation.customId");

            // With overrides active, all four proxy values come from the static fields, even ones
            // passed as null, and none from XML.
            if (!_overwriteProxySettings) {
                _proxyHost = xml.getString("activation.proxy.host");
                _proxyUsername = xml.getString("activation.proxy.username");
                _proxyPassword = xml.getString("activation.proxy.password");
                _proxyDomain = xml.getString("activation.proxy.domain");
            } else {
                System.out.println("[Melritia] Detected overwriting proxy settings that will be used instead of XML config.");
                _proxyHost = _proxyHostOverwrite;
                _proxyUsername = _proxyUsernameOverwrite;
                _proxyPassword = _proxyPasswordOverwrite;
                _proxyDomain = _proxyDomainOverwrite;
            }

            _apartmentState = xml.getString("settings.apartmentState");
            String licDir = xml.getString("settings.licenseDirectory");
            // An empty or missing element keeps the ".\\" default.
            if (licDir != null && !licDir.isEmpty())
                _licDirPath = licDir;
            String tmpPath = xml.getString("settings.temporaryPath");
            if (tmpPath != null && !tmpPath.isEmpty())
                _temporaryPath = tmpPath;
            // Defaults to false when the element is absent.
            _useLegacyExceptions = xml.getBoolean("settings.useLegacyExceptions",false);
            _framework = xml.getString("settings.framework");
            _configurationFound = true;
            _references = new ArrayList<String>();
            // Repeated reference elements come back as a Collection and a single one as one value;
            // both are flattened into string entries, so two elements give a list of two.
            Object obj = xml.getProperty("references.reference");
            if (obj != null) {
                if (obj instanceof Collection){
                    for (Object reference : ((Collection) obj)){
                        _references.add(reference.toString());
                    }
                } else {
                    _references.add(obj.toString());
                }
            }
            _dependenciesPaths = new HashMap<String, String>();
            // Each dependency maps its name to its path; a repeated name keeps the path of the
            // last one.
            List<HierarchicalConfiguration> dependencies = xml.configurationsAt("dependencies.dependency");
            for (HierarchicalConfiguration dependenciesConfig: dependencies) {
                _dependenciesPaths.put(dependenciesConfig.getString("name"), dependenciesConfig.getString("path") );
            }

        } catch (ConfigurationException e) {
            // Fields assigned before the failure stay set, yet the configuration is reported as
            // not found.
            _configurationFound = false;
            e.printStackTrace();
            System.out.println("Structure of XML configuration file is incorrect.");
        }
    }


    public String getApartmentState()
    {
        // Falls back to "MTA" when the setting is missing or empty, matching JniConnection's
        // default.
        if (_apartmentState != null && !_apartmentState.isEmpty()) {
            return _apartmentState;
        }
        return "MTA";
    }

    public boolean getConfigurationFoundAndValid() {
        return _configurationFound;
    }

    public String getUsername() {
        return _activationUsername;
    }

    public String getActivationRelay() {
        return _activationRelay;
    }

    public String getActivationRelaySignature() {
        return _activationRelaySignature;
    }

    public String getLicenseDirectory() {
        return _licDirPath;
    }

    public boolean getUseLegacyExceptions() {
        return _useLegacyExceptions;
    }

    public String getLicencekey() {
        return _activationLicencekey;
    }

    public String getEmail() {
        return _activationEmail;
    }

    public String getProxyHost() {
        return _proxyHost;
    }

    public String getCustomId() {
        return _customId;
    }

    /**
     * Replaces any customId read from XML for all later readers of the singleton.
     */
    public void setCustomId(String customId) {
        this._customId = customId;
    }

    public String getProxyUsername() {
        return _proxyUsername;
    }

    public String getProxyPassword() {
        return _proxyPassword;
    }

    public String getProxyDomain() {
        return _proxyDomain;
    }

    public String getTemporaryPath() {
        return _temporaryPath;
    }

    /**
     * Affects native files extracted after this call; setting null returns to the system temp
     * directory.
     */
    public void setTemporaryPath(String temporaryPath) {
        _temporaryPath = temporaryPath;
    }

    public List<String> getReferences() {
        return _references;
    }

    public Map<String, String> getDependenciesPaths() {
        return _dependenciesPaths;
    }

    public String getFramework() {return _framework;}

    public String getPrivateHandleName() {
        return _privateHandleName;
    }

    /**
     * Applies to HandleAccessor lookups made after the change.
     */
    public void setPrivateHandleName(String privateHandleName) {
        this._privateHandleName = privateHandleName;
    }
}
