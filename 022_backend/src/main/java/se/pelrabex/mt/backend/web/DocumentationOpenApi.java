/*
 * Builds the swagger-core configuration from which the service's OpenAPI document is generated.
 * configuration() assembles the top-level metadata, an API-key security scheme applied to all
 * operations, enum schemas of rendered symbol, model and edge names, and a server base path. It
 * then limits scanning to one package with a filter applied, and registers two schema converters
 * once on the global converter registry.
 */
package se.pelrabex.mt.backend.web;

import io.swagger.v3.core.converter.ModelConverters;
import io.swagger.v3.oas.integration.SwaggerConfiguration;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Contact;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;
import io.swagger.v3.oas.models.servers.Server;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import se.pelrabex.mt.backend.docs.DocsRenderer;
import se.pelrabex.mt.backend.docs.OpenApiYaml;
import se.pelrabex.mt.backend.dto.configurationtemplate.types.AlternativeObjectType;
import se.pelrabex.mt.backend.dto.configurationtemplate.types.ModelType;
import se.pelrabex.mt.backend.dto.configurationtemplate.types.ObjectType;
import se.pelrabex.mt.backend.dto.enums.CoreEdgeType;

public final class DocumentationOpenApi {

    private DocumentationOpenApi() {
    }

    /**
     * Each call builds a fresh configuration object, but converter registration changes
     * process-wide state and is guarded against duplicates.
     */
    public static SwaggerConfiguration configuration() {
        OpenApiYaml.preserveStringTypes();

        OpenAPI oas = new OpenAPI();
        Info info = new Info();
        info.setTitle("MT backend REST API documentation");
        info.setDescription("Documentation of the Examplesoft MT backend service.");

        Contact contact = new Contact();
        contact.setName("Examplesoft");
        contact.setEmail("support@examplesoft.example");
        contact.setUrl("https://www.examplesoft.example");

        info.setContact(contact);
        info.setVersion("1.0.0");
        oas.info(info);

        // The x- prefix marks an OpenAPI vendor extension, so the spec stays valid while carrying
        // the build version and commit.
        oas.addExtension("x-2c8-build", Map.of(
                "version", DocsRenderer.buildVersion(),
                "commit", DocsRenderer.buildCommit()));

        // Clients send the key in the x-api-key request header, and the scheme is registered below
        // under the name apiKeyAuth.
        SecurityScheme scheme = new SecurityScheme()
                .type(SecurityScheme.Type.APIKEY)
                .in(SecurityScheme.In.HEADER)
                .name("x-api-key")
                .description("Provide your API key in the x-api-key header.");

        // Each enum schema is a string schema whose allowed values are the enum constant names in
        // declaration order. RenderedSymbolName lists ObjectType names followed by
        // AlternativeObjectType names, and a name found in both appears twice.
        Components comp = new Components()
                .addSecuritySchemes("apiKeyAuth", scheme)
                // Enum schemas for the rendered symbol, model and edge names.
                .addSchemas("RenderedSymbolName", enumSchema(
                        Arrays.stream(ObjectType.values()).map(Enum::name).toList(),
                        Arrays.stream(AlternativeObjectType.values()).map(Enum::name).toList()))
                .addSchemas("RenderedModelName", enumSchema(Arrays.stream(ModelType.values()).map(Enum::name).toList()))
                .addSchemas("RenderedEdgeName", enumSchema(Arrays.stream(CoreEdgeType.values()).map(Enum::name).toList()));

        oas.components(comp);

        // A top-level security requirement applies apiKeyAuth to every operation that doesn't
        // declare its own.
        oas.addSecurityItem(new SecurityRequirement().addList("apiKeyAuth"));

        // Only se.pelrabex.mt.backend.web is scanned for resources. ExcludePackageFilter is
        // applied to the resulting spec.
        SwaggerConfiguration oasConfig = new SwaggerConfiguration()
                .openAPI(oas)
                .prettyPrint(true)
                .resourcePackages(Set.of("se.pelrabex.mt.backend.web"))
                .filterClass(ExcludePackageFilter.class.getName());
        oasConfig.setReadAllResources(false);
        oasConfig.setSchemaResolution(Schema.SchemaResolution.DEFAULT);

        oas.setServers(Collections.singletonList(new Server().url("/mt-backend")));

        registerConverters();

        return oasConfig;
    }

    /**
     * ModelConverters is a shared singleton and configuration() may run more than once. The
     * synchronized check-then-add keeps each converter registered at most once, even when two
     * callers race.
     */
    private static synchronized void registerConverters() {
        ModelConverters converters = ModelConverters.getInstance();
        if (converters.getConverters().stream().noneMatch(ObjectTypeEnumNameSchemaConverter.class::isInstance)) {
            converters.addConverter(new ObjectTypeEnumNameSchemaConverter());
        }
        if (converters.getConverters().stream().noneMatch(ModelTypeEnumNameSchemaConverter.class::isInstance)) {
            converters.addConverter(new ModelTypeEnumNameSchemaConverter());
        }
    }

    private static Schema<?> enumSchema(List<String> firstValues, List<String> secondValues) {
        StringSchema schema = new StringSchema();
        schema.setEnum(Stream.concat(firstValues.stream(), secondValues.stream()).toList());
        return schema;
    }

    private static Schema<?> enumSchema(List<String> values) {
        StringSchema schema = new StringSchema();
        schema.setEnum(values);
        return schema;
    }
}
