/*
 * Builds an OpenAPI document from XML function definitions on the classpath and writes it as JSON
 * to src/main/resources/swagger.json under the working directory. generate() takes info, servers
 * and common parameters from the SwaggerConfig bean. It then makes two passes over the XML through
 * readConfig. The parameter pass creates one POST operation per function under /servlet/{id}. The
 * result pass later finds those operations by the same path and replaces their responses. All
 * passes share the static path map and config, so the parameter pass must finish before the result
 * pass starts.
 */
package com.calvator.swagger.util;

import com.calvator.base.util.FileHelper;
import com.calvator.base.util.JsonHelper;
import com.calvator.base.util.SpringHelper;
import com.calvator.base.util.StringHelper;
import com.calvator.swagger.config.ParameterConfig;
import com.calvator.swagger.config.SwaggerConfig;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.BooleanSchema;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.DateSchema;
import io.swagger.v3.oas.models.media.DateTimeSchema;
import io.swagger.v3.oas.models.media.IntegerSchema;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.NumberSchema;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.servers.Server;
import io.swagger.v3.oas.models.tags.Tag;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

/**
 * The Class SwaggerUtil
 */
public class SwaggerUtil {
	private static final Logger log = LoggerFactory.getLogger(SwaggerUtil.class);
	
	/**
	 * Each generate() starts this afresh, so the document holds only what the XML files hold now.
	 */
	private static volatile Paths pathList = new Paths();
	private static volatile Info info = new Info();
	private static volatile List<Server> serverList = new ArrayList<Server>();
	private static volatile List<Tag> tagList = new ArrayList<Tag>();
	/**
	 * Set at the start of generate(); every other method reads it, so none of them can run before
	 * generate() has loaded the bean.
	 */
	private static volatile SwaggerConfig swaggerConfig;
	
	/**
	 * Runs the steps in a fixed order: load config, copy info and servers, reset paths, run the
	 * parameter pass, run the result pass, then serialize. Components is always written empty.
	 */
	public static void generate() {
		swaggerConfig = SpringHelper.getBean(SwaggerConfig.class);
		generateInfo();
		generateServer();
		pathList = new Paths();
		// Must come before generateResult(), because the result pass only fills operations that
		// this pass has already put into pathList.
		generateParam();
		generateResult();
		Components componentList = new Components();
		OpenAPI openAPI = new OpenAPI();
		openAPI.setInfo(info);
		openAPI.setServers(serverList);
		openAPI.setTags(tagList);
		openAPI.setPaths(pathList);
		openAPI.setComponents(componentList);
		// The path is built from the process working directory, not the classpath, so the file
		// lands in the source tree only when the process is started from the project root; each
		// run overwrites it.
		FileHelper.writeToFile(System.getProperty("user.dir") + "/src/main/resources/swagger.json", JsonHelper.toJSONString(openAPI),"utf-8");
	}
	
	private static void generateServer() {
		serverList=swaggerConfig.getServers();
	}
	
	private static void generateInfo() {
		info = swaggerConfig.getInfo();
	}

	/**
	 * 生成接口返回对象
	 * 
	 */
	private static void generateResult() {
		try {
			ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
			// Finds every XML file directly under functions-results in any classpath root; each is
			// read with businessType 2.
			Resource[] resources = resolver.getResources("classpath*:/functions-results/**.xml");
			if (resources != null) {
				for (Resource resource : resources) {
					URL url = resource.getURL();
					try {
						// Only resources on the file system are read; entries inside jars have
						// another protocol and are skipped silently.
						if ("file".equals(url.getProtocol())) {
							readConfig(url, 2);
						}
					} catch (Exception e) {
						// Catching per resource means one unreadable URL is logged and the loop
						// moves on to the rest.
						log.error("", e);
					}

				}
			}
		} catch (IOException e) {
			log.error("", e);
		}
	}
	
	/**
	 * 生成接口参数对象
	 * 
	 */
	private static void generateParam() {
		try {
			ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
			// Same scan as the result pass, but over the functions folder and with businessType 1,
			// which creates the operations.
			Resource[] resources = resolver.getResources("classpath*:/functions/**.xml");
			if (resources != null) {
				for (Resource resource : resources) {
					URL url = resource.getURL();
					try {
						if ("file".equals(url.getProtocol())) {
							readConfig(url, 1);
						}
					} catch (Exception e) {
						log.error("", e);
					}

				}
			}
		} catch (IOException e) {
			log.error("", e);
		}
	}
	
	/**
	 * Turns the configured common parameters into OpenAPI parameters, or returns null when none
	 * are configured, which leaves each operation without a parameters list.
	 */
	private static List<Parameter> getParameter(){
		List<ParameterConfig> parameters = swaggerConfig.getParameters();
		if(null ==parameters ||parameters.isEmpty()) {
			return null;
		}
		List<Parameter> parameterList=new ArrayList<>();
		for(ParameterConfig parameterConfig:parameters) {
			Parameter parameter=new Parameter();
			// Copies the matching bean properties (such as name or in) from the config object; the
			// schema is then built from the config's type string through getSchema.
			BeanUtils.copyProperties(parameterConfig,parameter);
			parameter.schema(getSchema(parameterConfig.getType()));
			parameterList.add(parameter);
		}
		return parameterList;
	}

	/**
	 * 读取接口配置文件，生成接口文档对象
	 * 
	 * @param url
	 * @param businessType 1：接口参数，2：接口返回结果
	 */
	@SuppressWarnings("unchecked")
	private static void readConfig(URL url, int businessType) {
		// Rebuilt once per file; every operation in that file is given the same list instance.
		List<Parameter> commParameterList = getParameter();
		Document document = null;
		InputStream ins = null;
		try {
			ins = url.openStream();
			if (ins != null) {
				SAXReader reader = new SAXReader();
				// Validation is turned off, and external DTDs and both kinds of external entity
				// are disabled, so parsing never fetches outside resources named in the file.
				reader.setValidation(false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				document = reader.read(ins);
			}
			if (document != null) {
				// 根元素
				Element rootElement = document.getRootElement();
				// 读取根元素名称
				String rootName = rootElement.getName();
				// A file whose root element is not functions is read but adds nothing.
				if ("functions".equals(rootName)) {
					// 获取接口列表
					List<Element> functionList = rootElement.elements("function");

					for (Element functionElement : functionList) {
						// 功能号
						String funcNo = functionElement.attributeValue("id");
						// 是否生成swagger文档
						String swagger = functionElement.attributeValue("swagger");
						// A function is skipped when swagger="0" or its id is blank; any other
						// swagger value, including none, is documented.
						if ("0".equals(swagger) || !StringHelper.isNotBlank(funcNo)) {
							continue;
						}
						// Pass 1 builds the request form and a placeholder response; pass 2 only
						// updates operations that pass 1 has already created.
						if(businessType==1) {
							// 获取接口说明
							Element elementDesc = functionElement.element("description");
							// 接口说明
							String summary = "";
							if(null != elementDesc) {
								summary = elementDesc.getTextTrim();
							}
							// 是否分页
							String isPage = functionElement.attributeValue("isPage");
							// 类别
							String tag = functionElement.attributeValue("tag");
							// 请求数据
							RequestBody requestBody = null;
							// Collects form fields. Insertion order is kept, so pageNum and
							// pageSize from isPage="1" come first.
							Schema paramSchemaList = new Schema();

							if ("1".equals(isPage)) {
								paramSchemaList.addProperties("pageNum", new IntegerSchema().description("第几页，默认1").example(1));
								paramSchemaList.addProperties("pageSize", new IntegerSchema().description("每页数量，默认20").example(20));
							}

							Element paramsElement = functionElement.element("params");
							if(null !=paramsElement) {
								List<Element> paramElementList = paramsElement.elements("param");
								for (Element element : paramElementList) {
									// 参数名
									String id = element.attributeValue("id");
									// 数据来源。为空表示请求参数
									String value = element.attributeValue("value");
									// 是否必填
									String notEmpty = element.attributeValue("required", element.attributeValue("notEmpty"));

									if (StringHelper.isNotBlank(id)) {
										// 用户手填的参数才添加
										if (StringHelper.isEmpty(value)) {
											String type = element.attributeValue("type");
											if (StringHelper.isEmpty(type)) {
												type = "string";
											}
											String exampleStr = element.attributeValue("example");
											Schema paramSchema = getSchema(type);
											paramSchema.example(exampleStr);
											if ("1".equals(notEmpty)) {
												paramSchemaList.addRequiredItem(id);
											}
											String desc = element.attributeValue("description");
											// Falls back to the name attribute when description is
											// empty, so the label is the field's display name.
											if (StringHelper.isEmpty(desc)) {
												desc = element.attributeValue("name");
											}
											paramSchema.description(desc);
											// Properties are keyed by id, so a later param with
											// the same id replaces the earlier property.
											paramSchemaList.addProperties(id, paramSchema);
										}
									}
								}
							}

							// When no client fields exist, the request body stays null, meaning
							// the operation has no body at all, unless a page result adds one.
							if (null != paramSchemaList.getProperties() && !paramSchemaList.getProperties().isEmpty()) {
								requestBody = new RequestBody();
								// The whole body is marked required as soon as any single field is
								// required.
								if (null != paramSchemaList.getRequired() && !paramSchemaList.getRequired().isEmpty()) {
									requestBody.required(true);
								}
								requestBody.content(new Content().addMediaType("application/x-www-form-urlencoded", new MediaType().schema(paramSchemaList)));
							}
							//返回结果对象
							Schema resultSchema=new Schema();
							// A response carrying only errorNo and errorInfo; the result pass
							// replaces it when the function also appears in a results file.
							resultSchema.addProperties("errorNo", new IntegerSchema().description("错误码（0 ：成功，其他值：失败，-999：未登录）").example(0));
							resultSchema.addProperties("errorInfo", new StringSchema().description("错误消息内容"));
							ApiResponses responses=new ApiResponses();
							responses.addApiResponse("200", new ApiResponse().content(new Content().addMediaType("application/json;charset=UTF-8", new MediaType().schema(resultSchema)))
									.description("调用成功"));
							
							// A new random operationId is made for every operation on every run,
							// so ids are not stable between generated files.
							Operation operation = new Operation().operationId(StringHelper.getUUID()).summary(summary)
									.security(Arrays.asList(new SecurityRequirement().addList("application/x-www-form-urlencoded"))).parameters(commParameterList)
									.responses(responses).requestBody(requestBody);
							if (StringHelper.isNotEmpty(tag)) {
								operation.addTagsItem(tag);
							}
							// The id maps to /servlet/{id}; a second function with the same id, in
							// this or a later file, replaces the earlier path item.
							pathList.addPathItem("/servlet/"+funcNo, new PathItem().post(operation));
						}else {
							//填充结果参数
							PathItem pathItem = pathList.get("/servlet/"+funcNo);
							if(null == pathItem){
								continue;
							}
							Schema resultSchema=new Schema();
							resultSchema.addProperties("errorNo", new Schema().type("integer").description("错误码（0 ：成功，其他值：失败，-999：未登录）").example(0));
							resultSchema.addProperties("errorInfo", new Schema().type("string").description("错误消息内容"));
							Element resultsElement = functionElement.element("results");
							if(null !=resultsElement) {
								List<Element> resultElementList = resultsElement.elements("result");
								Schema resultSchemaList=new Schema();
								for (Element resultElement : resultElementList) {
									// key defaults to data, so several result elements without a
									// key overwrite one another under that same name.
									String key = resultElement.attributeValue("key", "data");
									String description = resultElement.attributeValue("description");
									// A result with no type attribute is documented as a string.
									String type=resultElement.attributeValue("type","string");
									String exampleStr=resultElement.attributeValue("example");
									// List and object types are handled here; all other types go
									// through getSchema, where unknown names become strings.
									switch (type) {
									case "objectList":
										ObjectSchema objectSchema=new ObjectSchema();
										handlePropertySchema(objectSchema,resultElement.elements("property"));
										resultSchemaList.addProperties(key, new ArraySchema().items(objectSchema));
										break;
									case "object":
										ObjectSchema objectSchema2=new ObjectSchema();
										handlePropertySchema(objectSchema2,resultElement.elements("property"));
										resultSchemaList.addProperties(key, objectSchema2);
										break;
									case "page":
										ObjectSchema pageSchema=new ObjectSchema();
										pageSchema.addProperties("pageNum", new IntegerSchema().description("第几页"));
										pageSchema.addProperties("pageSize", new IntegerSchema().description("每页数量"));
										pageSchema.addProperties("total", new IntegerSchema().description("总数量"));
										pageSchema.addProperties("pages", new IntegerSchema().description("总分页数量"));
										// A page result also adds pageNum and pageSize, with
										// defaults 1 and 20, to the request form. These are added
										// only when the parameter pass has not already done so
										// through isPage="1". A function with no client fields gets a
										// form here to hold them.
										if (null == pathItem.getPost().getRequestBody()) {
											pathItem.getPost().requestBody(new RequestBody().content(new Content().addMediaType("application/x-www-form-urlencoded", new MediaType().schema(new Schema().properties(new LinkedHashMap<>())))));
										}
										// getProperties() cannot be null here. An existing body
										// was only created when it had properties, and a body made
										// just above starts with an empty map.
										Schema formSchema = pathItem.getPost().getRequestBody().getContent().get("application/x-www-form-urlencoded").getSchema();
										if (!formSchema.getProperties().containsKey("pageNum")) {
											formSchema.addProperties("pageNum", new IntegerSchema().description("第几页，默认1").example(1));
										}
										if (!formSchema.getProperties().containsKey("pageSize")) {
											formSchema.addProperties("pageSize", new IntegerSchema().description("每页数量，默认20").example(20));
										}
										List<Element> propertyElementList = resultElement.elements("property");
										if(null != propertyElementList && !propertyElementList.isEmpty()) {
											ObjectSchema propertySchema=new ObjectSchema();
											handlePropertySchema(propertySchema,resultElement.elements("property"));
											pageSchema.addProperties("list", new ArraySchema().items(propertySchema));
										}
										// The page wrapper holds pageNum, pageSize, total and
										// pages, plus list when the result has property children.
										resultSchemaList.addProperties(key, pageSchema);
										break;
									case "longList":
										resultSchemaList.addProperties(key, new ArraySchema().items(getSchema("long").example(exampleStr).description(description)));
										break;
									case "integerList":
										resultSchemaList.addProperties(key, new ArraySchema().items(getSchema("integer").example(exampleStr).description(description)));
										break;
									case "stringList":
										resultSchemaList.addProperties(key, new ArraySchema().items(getSchema("string").example(exampleStr).description(description)));
										break;
									default:
										resultSchemaList.addProperties(key, getSchema(type).example(exampleStr).description(description));
										break;
									}
								}
								// The results object is attached only when a results element
								// exists; otherwise the response keeps just errorNo and errorInfo.
								resultSchema.addProperties("results", resultSchemaList);
							}
							ApiResponses responses=new ApiResponses();
							responses.addApiResponse("200", new ApiResponse().content(new Content().addMediaType("application/json;charset=UTF-8", new MediaType().schema(resultSchema)))
									.description("调用成功"));
							// Replaces the whole responses map set in the parameter pass,
							// placeholder included.
							pathItem.getPost().responses(responses);
							String tag = functionElement.attributeValue("tag");
							// 类别
							if (StringHelper.isNotEmpty(tag)) {
								// Replaces the tag list with this single tag, whereas the
								// parameter pass appended to it.
								pathItem.getPost().tags(Arrays.asList(tag));
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			// Any parse or build failure ends the work on this file only; operations already added
			// to pathList stay.
			log.error("读取xml文件[" + url.getPath() + "]出错，返回null", ex);
		} finally {
			// Closed in finally so the stream is released whether parsing succeeded or failed.
			if (ins != null) {
				try {
					ins.close();
				} catch (IOException e) {
					log.error("", e);
				}
			}
		}
	}
	
	/**
	 * Adds one property per named child element to the given schema, recursing into object and
	 * objectList children to any depth the XML nests.
	 */
	private static void handlePropertySchema(Schema propertySchema,List<Element> propertyElementList) {
		if(null == propertyElementList) {
			return;
		}
		for(Element propertyElement:propertyElementList) {
			String propertyName = propertyElement.attributeValue("name");
			String propertyType=propertyElement.attributeValue("type","string");
			String propertyExampleStr=propertyElement.attributeValue("example");			
			String propertyDescription=propertyElement.attributeValue("description");
			// An element without a name attribute adds nothing, and its children are not visited.
			if(StringHelper.isNotEmpty(propertyName)){
				switch (propertyType) {
				case "longList":
					propertySchema.addProperties(propertyName, new ArraySchema().items(getSchema("long").example(propertyExampleStr).description(propertyDescription)));
					break;
				case "integerList":
					propertySchema.addProperties(propertyName, new ArraySchema().items(getSchema("integer").example(propertyExampleStr).description(propertyDescription)));
					break;
				case "stringList":
					propertySchema.addProperties(propertyName, new ArraySchema().items(getSchema("string").example(propertyExampleStr).description(propertyDescription)));
					break;
				case "objectList":
					ObjectSchema objectSchema=new ObjectSchema();
					objectSchema.description(propertyDescription);
					// The nested object takes its description from the parent property element,
					// and its fields from that element's own property children.
					handlePropertySchema(objectSchema,propertyElement.elements("property"));
					propertySchema.addProperties(propertyName, new ArraySchema().items(objectSchema));
					break;
				case "object":
					ObjectSchema objectSchema2=new ObjectSchema();
					objectSchema2.description(propertyDescription);
					handlePropertySchema(objectSchema2,propertyElement.elements("property"));
					propertySchema.addProperties(propertyName, objectSchema2);
					break;
				default:
					propertySchema.addProperties(propertyName, getSchema(propertyType).example(propertyExampleStr).description(propertyDescription));
					break;
				}
			}
		}
	}
	
	/**
	 * Maps a type name to a schema. long becomes an integer with format int64, and float, double
	 * and byte all become a plain number. Any other name becomes a string; for example, type
	 * "object" given to a form param is documented as a string.
	 */
	private static Schema getSchema(String type) {
		Schema schema=null;
		switch (type) {
		case "integer":
			schema=new IntegerSchema();
			break;
		case "long":
			schema=new IntegerSchema().format("int64");
			break;
		case "float":
			schema=new NumberSchema();
			break;
		case "double":
			schema=new NumberSchema();
			break;
		case "byte":
			schema=new NumberSchema();
			break;
		case "boolean":
			schema=new BooleanSchema();
			break;
		case "date":
			schema=new DateSchema();
			break;
		case "dateTime":
			schema=new DateTimeSchema();
			break;
		default:
			schema=new StringSchema();
			break;
		}
		return schema;
	}
}
