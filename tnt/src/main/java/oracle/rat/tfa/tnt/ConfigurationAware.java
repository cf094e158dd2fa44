/*
 * Getter and setter pairs for a configuration file and the Properties read from it; nothing here
 * loads the file, so both are set from outside.
 */
package oracle.rat.tfa.tnt;

import java.io.File;
import java.util.Properties;

/**
 * A component that takes the configuration file and the properties loaded from it.
 */
public interface ConfigurationAware {

	void setConfigurationFile(File configFile);

	File getConfigurationFile();

	void setConfigurationProperties(Properties configProps);

	Properties getConfigurationProperties();
}
