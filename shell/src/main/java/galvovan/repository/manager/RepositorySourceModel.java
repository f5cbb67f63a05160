package galvovan.repository.manager;

/**
 * The source of repositories that a repository dashboard shows and connects to.
 */
public interface RepositorySourceModel {
}
