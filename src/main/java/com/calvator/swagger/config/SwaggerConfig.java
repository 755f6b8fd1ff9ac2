/*
 * Spring fills this bean through its setters from the properties under the swagger prefix, using
 * swagger-core's Info and Server models and a list of common parameters. A group missing from the
 * settings stays null.
 */
package com.calvator.swagger.config;

import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.servers.Server;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The document's info, servers and common parameters, from the settings under "swagger".
 */
@Component
@ConfigurationProperties(prefix = "swagger")
public class SwaggerConfig {
	private Info info;
	private List<Server> servers;
	/**
	 * The test fetches this list through SpringHelper, adds an entry at runtime and regenerates,
	 * so changes here show up on the next run.
	 */
	private List<ParameterConfig> parameters;

	public Info getInfo() {
		return info;
	}

	public void setInfo(Info info) {
		this.info = info;
	}

	public List<Server> getServers() {
		return servers;
	}

	public void setServers(List<Server> servers) {
		this.servers = servers;
	}

	public List<ParameterConfig> getParameters() {
		return parameters;
	}

	public void setParameters(List<ParameterConfig> parameters) {
		this.parameters = parameters;
	}
}
