/*
 * Exposes repository administration under /repositories and is the root for every per-repository
 * sub-API. Create, read, update, delete and listing of repositories each start with the same
 * administrator check through currentUser, which resolves the caller principal through the user
 * store. Non-administrators get 401 before any store call. Creation either builds a repository
 * directly or checks a language selection against a template, then hands the copy to the
 * repository store with a WebSocket-backed client callback. The {repositoryId}/... locators return
 * injected sub-resource beans unchanged, and those beans read repositoryId from the request's path
 * parameters themselves.
 */
package se.pelrabex.mt.web.api.repository;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import jakarta.annotation.Resource;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.EJB;
import jakarta.ejb.SessionContext;
import jakarta.ejb.Stateless;
import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.GenericEntity;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;
import jakarta.ws.rs.core.UriInfo;

import se.pelrabex.mt.web.beans.pojos.ErrorMessage;
import se.pelrabex.mt.web.beans.pojos.ErrorMessage.ErrorCode;
import se.pelrabex.mt.web.beans.pojos.Language;
import se.pelrabex.mt.web.beans.pojos.Repository;
import se.pelrabex.mt.web.beans.pojos.User;
import se.pelrabex.mt.web.beans.store.ClientCall;
import se.pelrabex.mt.web.beans.store.MTMailLocal;
import se.pelrabex.mt.web.beans.store.MTRepositoryLocal;
import se.pelrabex.mt.web.beans.store.MTUserLocal;
import se.pelrabex.mt.web.ClientCallImpl;
import se.pelrabex.mt.web.WebSocketBean;
import se.pelrabex.mt.web.api.attribute.AttributeApi;
import se.pelrabex.mt.web.api.document.DocumentApi;
import se.pelrabex.mt.web.api.document.DocumentTypeApi;
import se.pelrabex.mt.web.api.image.ImageApi;
import se.pelrabex.mt.web.api.layer.LayerApi;
import se.pelrabex.mt.web.api.model.ModelApi;
import se.pelrabex.mt.web.api.object.ObjectApi;
import se.pelrabex.mt.web.api.profiles.ProfileApi;

/**
 * This class implements operations for manipulating Pelrabex
 * Repositories.
 *
 */
@RolesAllowed({"USER", "ADMIN"})
@Path("/repositories")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Stateless
public class RepositoryApi {
    @EJB
    MTRepositoryLocal repositoryBean;
    // Sub-resource beans returned by the locators below; JAX-RS dispatches the remaining path
    // segments to them.
    @EJB
    RepositoryUserApi repositoryUserApi;
    @EJB
    ProfileApi profileApi;
    @EJB
    DocumentApi documentApi;
    @EJB
    ModelApi modelApi;
    @EJB
    ObjectApi objectApi;
    @EJB
    AttributeApi attributeApi;
    @EJB
    LayerApi layerApi;
    @EJB
    DocumentTypeApi documentTypeApi;
    @EJB
    ImageApi imageApi;
    // Resolves both the repository owner during creation and the calling user in currentUser.
    @EJB
    MTUserLocal userBean;
    @EJB
    MTMailLocal mailBean;
    @Resource
    SessionContext sessionContext;
    @Context
    private ServletContext context;
    // WebSocket bean wrapped by each ClientCallImpl that createRepository passes to a template
    // copy.
    @EJB
    WebSocketBean wsBean;

    // Builds a new callback object for each copy request, each one wrapping the same injected
    // WebSocket bean.
    private ClientCall createClientCall() {
        return new ClientCallImpl(wsBean);
    }

    /**
     * Create a new Repository or copy a template Repository to a new Repository.
     *
     */
    @POST
    public Response createRepository(Repository repository,
            @QueryParam("e-mail") String mail, @Context UriInfo uriInfo){
        // Only admins can create new repositories.
        if(!currentUser().isAdministrator().orElse(Boolean.FALSE)) {
            return Response.status(Response.Status.UNAUTHORIZED).entity(new ErrorMessage(
                                                ErrorCode.UNAUTHORIZED)).build();
        }

        // Verify required fields: name, owner and languages.
        if(repository.getName() == null){
            return Response.status(Response.Status.BAD_REQUEST).
                entity(new ErrorMessage(ErrorCode.REPOSITORY_NAME_NOT_SUPPLIED)).build();
        }
        if(repository.getOwner() == null){
            return Response.status(Response.Status.BAD_REQUEST).
                entity(new ErrorMessage(ErrorCode.REPOSITORY_OWNER_NOT_SUPPLIED)).build();
        }
        // An empty list is refused as well as a missing one. The template branch relies on this
        // when it falls back to the first requested language.
        if(repository.getLanguages() == null || repository.getLanguages().isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST).
                entity(new ErrorMessage(ErrorCode.REPOSITORY_LANGUAGES_NOT_SUPPLIED)).build();
        }

        // Verify that owner exists
        User owner = userBean.getUser(repository.getOwner());
        // The owner is looked up by the value in the request body, and an unknown owner gets 404
        // naming that value.
        if(owner == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(
                    new ErrorMessage(ErrorCode.USER_DOES_NOT_EXIST, repository.getOwner())).build();
        }
        // A templateId in the body selects the copy branch, and this flag later also chooses 202
        // over 201 for the response.
        boolean fromTemplate = (repository.getTemplateId() != null);
        long repositoryId;

        if(fromTemplate){
            // Will copy from template
            Repository templateRepository = repositoryBean.getRepositoryForAdmin(repository.getTemplateId());

            // A null result from getRepositoryForAdmin means there is no such repository. A
            // repository that exists but is not flagged as a template also gets 404, with a
            // separate error code.
            if(templateRepository == null) {
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(
                                                ErrorCode.REPOSITORY_REPOSITORY_DOES_NOT_EXIST, repository.getTemplateId())).build();
            } else if(!templateRepository.isTemplate()) {
                return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(
                                                ErrorCode.REPOSITORY_INVALID_TEMPLATE_ID, repository.getTemplateId())).build();
            }


            // Verify that the languages specified for copying exist in template
            // The check is done here for validation before the copy
            // is started

            long defaultLanguageId = -1;
            List<Language> languages = repository.getLanguages();
            // Collects the id of each requested language that has no match by id among the
            // template's languages. For template languages {1, 2} and a request for {2, 3}, the
            // list is [3] and the response is 404 naming language 3; only the first unmatched id
            // is reported.
            List<Long> unavailableLanguages = languages.stream().map(Language::getId)
                    .filter(languageId -> {
                        return templateRepository.getLanguages().stream()
                                .filter(lang -> lang.getId().equals(languageId)).count() < 1;

                    }).collect(Collectors.toList());

            if(!unavailableLanguages.isEmpty()){
                long id = unavailableLanguages.stream().findFirst().get();

                return Response.status(Response.Status.NOT_FOUND).
                        entity(new ErrorMessage(ErrorCode.REPOSITORY_LANGUAGE_DOES_NOT_EXIST, id)).build();
            }

            // Finds the template's default language if the request keeps it. A template language
            // qualifies when exactly one requested language shares its id and its default flag is
            // true, with a null flag read as false. When none qualifies, defaultLanguageId stays
            // at -1, the marker for no kept template default.
            Optional<Language> templateDefaultLanguage = templateRepository.getLanguages().stream()
                    .filter(templateLang -> {
                        return languages.stream().filter(lang -> lang.getId().equals(templateLang.getId())).count() == 1;
                    }).filter(templateLang -> templateLang.isDefaultLanguage() != null ? templateLang.isDefaultLanguage() : false).findFirst();
            if(templateDefaultLanguage.isPresent()){
                defaultLanguageId = templateDefaultLanguage.get().getId();
            }

            // Collects the requested languages the caller flagged as default, again reading a null
            // flag as false.
            List<Language> defaultLanguages = languages.stream()
                    .filter(lang -> lang.isDefaultLanguage() != null ? lang.isDefaultLanguage() : false)
                    .collect(Collectors.toList());

            if(defaultLanguages.isEmpty()) {
                // Default language not supplied, use the default language
                // defined in the template repository, if still present or
                // the first language of the supplied languages
                if(defaultLanguageId == -1){
                    // Falls back to the first requested language; the earlier non-empty check
                    // keeps this index valid.
                    defaultLanguageId = languages.get(0).getId();
                }
            } else {
                // At most one requested language may be marked default, and two or more give 400.
                // A single explicit default is then rejected only when it differs from a kept
                // template default. With template languages {1 default, 2}, requesting {1, 2
                // default} gives 400, while requesting only {2 default} leaves the marker at -1
                // and accepts 2. The id comparison is numeric.
                if(defaultLanguages.size() != 1){
                    return Response.status(Response.Status.BAD_REQUEST).
                             entity(new ErrorMessage(ErrorCode.REPOSITORY_MULTIPLE_DEFAULT_LANGUAGES)).build();
                }

                // Check if default language changed
                if(defaultLanguages.get(0).getId() != defaultLanguageId && defaultLanguageId != -1){
                    return Response.status(Response.Status.BAD_REQUEST).
                            entity(new ErrorMessage(ErrorCode.REPOSITORY_INVALID_DEFAULT_LANGUAGE)).build();
                }

                defaultLanguageId = defaultLanguages.get(0).getId();
            }

            // The copy receives the request body, the resolved owner, the chosen default language
            // id, the optional e-mail query parameter and a new client callback, and it returns
            // the new repository's id.
            repositoryId = repositoryBean.copyRepository(repository, owner, defaultLanguageId, mail, createClientCall());
       } else {
           // Without a template, the store creates the repository from the body and owner, and no
           // default language is resolved on this path.
           repositoryId = repositoryBean.createRepository(repository, owner);
       }


        Repository ret = new Repository();
        ret.setId(repositoryId);
        // Both branches build Location by appending the new id to the request URI; for example,
        // POST /repositories creating id 7 gives /repositories/7. The response body holds only
        // that id.
        UriBuilder uriBuilder = UriBuilder.fromUri(uriInfo.getRequestUri());
        uriBuilder.path("{index}");
        URI location =  uriBuilder.build(repositoryId);
        // A template copy answers 202 Accepted with Location set, whereas a direct creation
        // answers 201 Created.
        if(fromTemplate) {
            return Response.status(Response.Status.ACCEPTED).location(location).entity(ret).type(MediaType.APPLICATION_JSON).build();
        } else {
            return Response.created(location).entity(ret).type(MediaType.APPLICATION_JSON).build();
        }
    }

    /**
     * Updates the attributes stored on a repository.
     *
     */
    @PUT
    @Path("{id}")
    public Response updateRepository(@PathParam("id") Long id, Repository repository, @Context UriInfo uriInfo){
        // isAdministrator yields an Optional, and an empty one counts as not administrator.
        if(!currentUser().isAdministrator().orElse(Boolean.FALSE)) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .entity(new ErrorMessage(ErrorCode.UNAUTHORIZED)).build();
        }
        // Existence is confirmed through the admin lookup first, so an unknown id becomes 404
        // instead of reaching the store update.
        Repository rep = repositoryBean.getRepositoryForAdmin(id);
        if(rep == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(
                                            ErrorCode.REPOSITORY_REPOSITORY_DOES_NOT_EXIST, id)).build();
        }
        // The body is handed over as received, and success is 200 with no entity.
        repositoryBean.updateRepository(id, repository);
        return Response.ok().build();
    }

    /**
     * Deletes a Repository.
     *
     */
    @DELETE
    @Path("{id}")
    public Response deleteRepository(@PathParam("id") Long id){
        if(!currentUser().isAdministrator().orElse(Boolean.FALSE)) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .entity(new ErrorMessage(ErrorCode.UNAUTHORIZED)).build();
        }
        // Uses the same existence check as update before deleting, and a successful delete answers
        // 204.
        Repository rep = repositoryBean.getRepositoryForAdmin(id);
        if(rep == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(
                                            ErrorCode.REPOSITORY_REPOSITORY_DOES_NOT_EXIST, id)).build();
        }
        repositoryBean.deleteRepository(id);
        return Response.noContent().build();
    }

    /**
     * Returns a Repository
     *
     */
    @GET
    @Path("{id}")
    public Response getRepository(@PathParam("id") Long id){
        if(!currentUser().isAdministrator().orElse(Boolean.FALSE)) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .entity(new ErrorMessage(ErrorCode.UNAUTHORIZED)).build();
        }
        // The repository is returned exactly as the admin lookup fetched it.
        Repository rep = repositoryBean.getRepositoryForAdmin(id);
        if(rep == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(new ErrorMessage(
                                            ErrorCode.REPOSITORY_REPOSITORY_DOES_NOT_EXIST, id)).build();
        }
        return Response.ok(rep).build();
    }

    /**
     * Returns a sub-API for managing the users in the supplied repository.
     *
     */
    @Path("{repositoryId}/users")
    public RepositoryUserApi getRepositoryUsers(@PathParam("repositoryId") Long id){
        // Like every locator here, this one does not read the id argument; it only names the
        // {repositoryId} template, which the returned bean later reads from the path parameters.
        // No administrator or existence check runs here, only the class-level USER and ADMIN
        // roles.
        return repositoryUserApi;
    }

    /**
     * Returns a sub-Api for managing profiles in the supplied Repository.
     *
     */
    @Path("{repositoryId}/ftp-profiles")
    public ProfileApi getFtpProfiles(@PathParam("repositoryId") Long id){
        // ProfileApi has no class-level path, so this locator is its only route, and it checks the
        // repository itself.
        return profileApi;
    }

    /**
     * Returns a sub-API for Documents in the supplied Repository.
     *
     */
    @Path("{repositoryId}/documents")
    public DocumentApi getDocuments(@PathParam("repositoryId") Long id){
        return documentApi;
    }

    /**
     * Returns a sub-API for information models in the supplied Repository.
     *
     */
    @Path("{repositoryId}/models")
    public ModelApi getModels(@PathParam("repositoryId") Long id){
        return modelApi;
    }

    /**
     * Returns a sub-API for Objects in the supplied Repository.
     *
     */
    @Path("{repositoryId}/objects")
    public ObjectApi getObjects(@PathParam("repositoryId") Long id){
        return objectApi;
    }

    /**
     * Returns a sub-API for Attributes in the supplied Repository.
     *
     */
    @Path("{repositoryId}/attributes")
    public AttributeApi getAttributes(@PathParam("repositoryId") Long id){
        return attributeApi;
    }

    /**
     * Returns a sub-API for Layers in the supplied Repository.
     *
     */
    @Path("{repositoryId}/layers")
    public LayerApi getLayers(@PathParam("repositoryId") Long id){
        return layerApi;
    }

    /**
     * Returns a sub-API for Document types in the supplied Repository.
     *
     */
    @Path("{repositoryId}/document-types")
    public DocumentTypeApi getDocumentTypes(@PathParam("repositoryId") Long id){
        return documentTypeApi;
    }

    /**
     * Returns a sub-API for Images in the supplied Repository.
     *
     */
    @Path("{repositoryId}/images")
    public ImageApi getImages(@PathParam("repositoryId") Long id){
        return imageApi;
    }

    /**
     * Returns all repositories, or all template repositories if requested.
     *
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRepositories(@DefaultValue("false") @QueryParam("templates") boolean templates) {
        if(!currentUser().isAdministrator().orElse(Boolean.FALSE)) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .entity(new ErrorMessage(ErrorCode.UNAUTHORIZED)).build();
        }

        // The templates query flag, false when absent, selects the template list instead of the
        // full repository list.
        List<Repository> repos = templates ? repositoryBean.getTemplates()
                                           : repositoryBean.getRepositories();
        // The GenericEntity subclass keeps the List<Repository> element type for the JSON
        // provider.
        GenericEntity<List<Repository>> repoList = new GenericEntity<List<Repository>>(repos) {};
        return Response.ok(repoList).build();
    }

    /**
     * The calling user as stored; a caller without a stored user counts as a user without
     * administrator rights.
     */
    private User currentUser() {
        // The caller principal's name is the key for the user store lookup.
        User current = userBean.getUser(sessionContext.getCallerPrincipal().getName());
        return current != null ? current : new User();
    }
}
