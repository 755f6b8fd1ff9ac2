/*
 * Checks the OpenAPI document built by SwaggerUtil.generate() inside a full Spring Boot context,
 * so the settings beans exist. Before each test the generator runs again and its JSON is parsed
 * into doc. Helpers walk from doc to one function's POST operation, its form body schema or its
 * 200 response fields. Tests that change a settings list or the functions folder regenerate, then
 * undo the change in a finally block, so later tests see the same document.
 */
package com.calvator.swagger.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.calvator.SwaggerApplication;
import com.calvator.base.util.SpringHelper;
import com.calvator.swagger.config.ParameterConfig;
import com.calvator.swagger.config.SwaggerConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.core.io.ClassPathResource;

/**
 * Runs generate() in the start class's context on the XML under src/test/resources and reads
 * the swagger.json it writes.
 */
@SpringBootTest(classes = SwaggerApplication.class)
@ExtendWith(OutputCaptureExtension.class)
class SwaggerUtilTest {
	private JsonNode doc;

	@BeforeEach
	void generate() throws Exception {
		doc = generateAndRead();
	}

	private static JsonNode generateAndRead() throws Exception {
		SwaggerUtil.generate();
		// The file is resolved from user.dir, so tests must run with the project root as working
		// directory.
		return new ObjectMapper().readTree(new File(System.getProperty("user.dir"), "src/main/resources/swagger.json"));
	}

	private JsonNode operation(String id) {
		// Each function id maps to /servlet/{id} with POST as its method. For id 1001 this walks
		// paths, then /servlet/1001, then post. path() returns a missing node instead of null, so
		// a wrong path fails an assertion rather than throwing.
		return doc.path("paths").path("/servlet/" + id).path("post");
	}

	private JsonNode form(String id) {
		// Request fields are expected in a form-urlencoded object schema, not as query parameters.
		return operation(id).path("requestBody").path("content").path("application/x-www-form-urlencoded").path("schema");
	}

	private JsonNode results(String id) {
		// The media-type key carries a charset, so the full key string must match.
		return operation(id).path("responses").path("200").path("content").path("application/json;charset=UTF-8").path("schema").path("properties");
	}

	@Test
	void documentHasSettingsInfoServersAndCommonParameter() throws Exception {
		assertThat(doc.path("openapi").asText()).startsWith("3.0");
		// findValue searches the whole tree, so a types field at any depth fails this check.
		assertThat(doc.findValue("types")).as("a field OpenAPI 3.0 does not have").isNull();
		assertThat(doc.path("info").path("title").asText()).isEqualTo("接口文档");
		assertThat(doc.path("info").path("version").asText()).isEqualTo("1.0.0");
		assertThat(doc.path("servers").get(0).path("url").asText()).isEqualTo("http://localhost:8080");
		JsonNode parameter = operation("1001").path("parameters").get(0);
		assertThat(parameter.path("name").asText()).isEqualTo("token");
		assertThat(parameter.path("in").asText()).isEqualTo("header");
		assertThat(parameter.path("required").asBoolean()).isTrue();
		assertThat(parameter.path("schema").path("type").asText()).isEqualTo("string");
		// The bound list is changed in place, and the finally block removes the entry so other
		// tests still see only token.
		List<ParameterConfig> parameters = SpringHelper.getBean(SwaggerConfig.class).getParameters();
		ParameterConfig noType = new ParameterConfig();
		noType.setName("lang");
		parameters.add(noType);
		try {
			// Index 1 because the added parameter follows token, the one from the settings.
			JsonNode lang = generateAndRead().path("paths").path("/servlet/1001").path("post").path("parameters").path(1);
			assertThat(lang.path("schema").path("type").asText()).as("setting without type").isEqualTo("string");
		} finally {
			parameters.remove(noType);
		}
	}

	@Test
	void functionBecomesPostWithFormBody() {
		JsonNode operation = operation("1001");
		assertThat(operation.path("summary").asText()).isEqualTo("查询用户");
		assertThat(operation.path("operationId").asText()).isNotEmpty();
		assertThat(operation.path("requestBody").path("required").asBoolean()).isTrue();
		JsonNode name = form("1001").path("properties").path("name");
		assertThat(name.path("type").asText()).isEqualTo("string");
		assertThat(name.path("example").asText()).isEqualTo("tom");
		assertThat(name.path("description").asText()).isEqualTo("姓名");
		// The required array is checked through its string form, so the position of the name does
		// not matter.
		assertThat(form("1001").path("required").toString()).contains("\"name\"");
		assertThat(operation("1002").path("tags").toString()).isEqualTo("[\"order\"]");
	}

	@Test
	void responseHoldsErrorFieldsAndResults() {
		JsonNode properties = results("1001");
		assertThat(properties.path("errorNo").path("type").asText()).isEqualTo("integer");
		assertThat(properties.path("errorInfo").path("type").asText()).isEqualTo("string");
		assertThat(properties.path("results").path("properties").path("total").path("description").asText()).isEqualTo("总数");
		assertThat(properties.path("results").path("properties").path("total").path("example").asInt()).isEqualTo(3);
	}

	@Test
	void requestRules() {
		// Three paths remain: 1003 is excluded by its swagger flag, and a function without an id
		// adds none.
		assertThat(doc.path("paths").has("/servlet/1003")).as("swagger=\"0\"").isFalse();
		assertThat(doc.path("paths").size()).as("no id").isEqualTo(3);
		JsonNode properties = form("1001").path("properties");
		assertThat(properties.has("userId")).as("param with value").isFalse();
		assertThat(properties.has("无编号")).isFalse();
		// The nine form fields of 1001 include the paging fields pageNum and pageSize, with
		// examples 1 and 20.
		assertThat(properties.size()).isEqualTo(9);
		assertThat(properties.path("pageNum").path("example").asInt()).isEqualTo(1);
		assertThat(properties.path("pageSize").path("example").asInt()).isEqualTo(20);
		assertThat(form("1001").path("required").toString()).contains("\"age\"");
		assertThat(properties.path("age").path("description").asText()).isEqualTo("年龄");
		// With no required fields, the required key is left out rather than written as an empty
		// array.
		assertThat(form("1002").has("required")).isFalse();
	}

	@Test
	void typeNames() {
		JsonNode properties = form("1001").path("properties");
		assertThat(properties.path("age").path("format").asText()).isEqualTo("int64");
		assertThat(properties.path("score").path("type").asText()).isEqualTo("number");
		assertThat(properties.path("vip").path("type").asText()).isEqualTo("boolean");
		assertThat(properties.path("birthday").path("format").asText()).isEqualTo("date");
		assertThat(properties.path("created").path("format").asText()).isEqualTo("date-time");
		assertThat(properties.path("nick").path("type").asText()).isEqualTo("string");
		assertThat(properties.path("nick").has("format")).isFalse();
		assertThat(form("1002").path("properties").path("orderNo").path("type").asText()).isEqualTo("string");
	}

	@Test
	void resultTypes() {
		JsonNode results = results("1001").path("results").path("properties");
		JsonNode user = results.path("user");
		assertThat(user.path("type").asText()).isEqualTo("object");
		assertThat(user.path("properties").path("id").path("format").asText()).isEqualTo("int64");
		JsonNode roles = user.path("properties").path("roles");
		assertThat(roles.path("type").asText()).isEqualTo("array");
		assertThat(roles.path("items").path("properties").path("code").path("type").asText()).isEqualTo("string");
		// Here items is a result field, so the first items step picks that property and the second
		// picks its element schema.
		assertThat(results.path("items").path("items").path("properties").has("sku")).isTrue();
		assertThat(results.path("ids").path("items").path("format").asText()).isEqualTo("int64");
		assertThat(results.path("names").path("items").path("type").asText()).isEqualTo("string");
		assertThat(results.path("data").path("description").asText()).isEqualTo("数据");
		// A result with no declared type falls back to string.
		assertThat(results.path("count").path("type").asText()).as("result without type").isEqualTo("string");
		JsonNode page = results("1002").path("results").path("properties").path("page").path("properties");
		assertThat(page.path("list").path("items").path("properties").has("orderNo")).isTrue();
		assertThat(page.has("total")).isTrue();
		// A page result with no list entries still gets paging fields such as pages, but no list
		// property.
		JsonNode emptyPage = results("1002").path("results").path("properties").path("emptyPage").path("properties");
		assertThat(emptyPage.has("pages")).isTrue();
		assertThat(emptyPage.has("list")).isFalse();
	}

	@Test
	void pageResultAddsPagingToFormAndResultTagReplacesRequestTag() {
		JsonNode properties = form("1002").path("properties");
		assertThat(properties.path("pageNum").path("example").asInt()).isEqualTo(1);
		assertThat(properties.path("pageSize").path("example").asInt()).isEqualTo(20);
		assertThat(properties.has("orderNo")).isTrue();
		// Function 1004 declares no fields of its own yet still gets pageNum.
		assertThat(form("1004").path("properties").has("pageNum")).as("function without client fields").isTrue();
		// A single account tag means the result-side tag replaced the request-side one instead of
		// being added to it.
		assertThat(operation("1001").path("tags").toString()).isEqualTo("[\"account\"]");
	}

	@Test
	void unparsableFileIsLoggedAndSkipped(CapturedOutput output) {
		// The output captured during the run in the BeforeEach method must name the broken file,
		// and the other files must still be generated.
		assertThat(output).contains("broken.xml");
		assertThat(doc.path("paths").has("/servlet/9001")).isFalse();
		assertThat(doc.path("paths").has("/servlet/1001")).isTrue();
	}

	@Test
	void secondGenerateDropsFunctionsThatAreGone() throws Exception {
		// The file goes into the resources folder found on the classpath, which must be a plain
		// directory, not a jar.
		Path extra = new ClassPathResource("functions").getFile().toPath().resolve("extra.xml");
		try {
			Files.writeString(extra, "<functions><function id=\"2001\"/></functions>");
			assertThat(generateAndRead().path("paths").has("/servlet/2001")).isTrue();
		} finally {
			Files.delete(extra);
		}
		// After the delete, /servlet/2001 must be gone, so each run rebuilds the paths instead of
		// merging them into the previous document.
		JsonNode paths = generateAndRead().path("paths");
		assertThat(paths.has("/servlet/2001")).isFalse();
		assertThat(paths.has("/servlet/1001")).isTrue();
	}
}
