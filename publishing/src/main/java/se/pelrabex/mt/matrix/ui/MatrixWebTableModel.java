package se.pelrabex.mt.matrix.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.matrix.model.MatrixCell;
import se.pelrabex.mt.matrix.model.MatrixFilter;
import se.pelrabex.mt.matrix.model.MatrixModel;
import se.pelrabex.mt.matrix.storage.Matrix;
import se.pelrabex.mt.matrix.storage.relation.Relation;
import se.pelrabex.mt.ui.table.Classifier;
import se.pelrabex.mt.ui.table.WebTableModel;

/**
 * A matrix as a web table. It is empty until refresh has built the matrix; after that the heads
 * are the matrix's rows and columns and the marks of a cell are its relations.
 */
public class MatrixWebTableModel implements WebTableModel {

    private final Matrix matrix;
    private final MatrixFilter filter;
    private volatile MTLanguage language;
    private volatile MatrixModel model;

    public MatrixWebTableModel(Matrix matrix, MTLanguage language, MatrixFilter filter) {
        this.matrix = matrix;
        this.language = language;
        this.filter = filter;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    /**
     * Builds the matrix in the given language in the background. The future gives null when an
     * axis has no query, and fails with MatrixTooLargeException beyond maxCellCount cells.
     */
    public CompletableFuture<MatrixModel> refresh(MTLanguage language, long maxCellCount) {
        this.language = language;
        return MatrixModel.build(matrix, language, filter, maxCellCount).thenApply(built -> {
            this.model = built;
            return built;
        });
    }

    /**
     * @return the icon that the classifier stands for: the kind of a head's object, or the icon
     *         of a relation; null for a classifier of another table
     */
    public Icon getIcon(Classifier classifier, DrawableIconFactory icons, MTLanguage language) {
        if (classifier instanceof HeadClassifier) {
            return ((HeadClassifier) classifier).icon.apply(icons);
        } else if (classifier instanceof RelationClassifier) {
            return ((RelationClassifier) classifier).relation.getIcon(language);
        }
        return null;
    }

    @Override
    public int getRowCount() {
        MatrixModel current = model;
        return current != null ? current.getRowCount() : 0;
    }

    @Override
    public int getColumnCount() {
        MatrixModel current = model;
        return current != null ? current.getColumnCount() : 0;
    }

    @Override
    public String getRowTitle(int row) {
        return model.getRowTitle(row, language);
    }

    @Override
    public String getColumnTitle(int column) {
        return model.getColumnTitle(column, language);
    }

    @Override
    public Classifier getRowClassifier(int row) {
        MatrixModel current = model;
        return new HeadClassifier("row:" + current.getRowClassifier(row), icons -> current.getRowIcon(row, icons));
    }

    @Override
    public Classifier getColumnClassifier(int column) {
        MatrixModel current = model;
        return new HeadClassifier("column:" + current.getColumnClassifier(column), icons -> current.getColumnIcon(column, icons));
    }

    @Override
    public boolean isRowGroup(int row) {
        return model.isRowGroup(row);
    }

    @Override
    public boolean isColumnGroup(int column) {
        return model.isColumnGroup(column);
    }

    @Override
    public Optional<String> getRowColor(int row) {
        return model.isRowGroup(row) ? model.getRowGroupColor(row) : Optional.empty();
    }

    @Override
    public Optional<String> getColumnColor(int column) {
        return model.isColumnGroup(column) ? model.getColumnGroupColor(column) : Optional.empty();
    }

    @Override
    public Optional<Collection<String>> getRowContext(int row) {
        return model.getRowContext(row);
    }

    @Override
    public Optional<Collection<String>> getColumnContext(int column) {
        return model.getColumnContext(column);
    }

    @Override
    public List<Classifier> getCellClassifiers(int row, int column) {
        MatrixCell cell = model.getValueAt(row, column);
        if (cell == null || cell.isEmpty()) {
            return Collections.emptyList();
        }
        List<Classifier> marks = new ArrayList<>();
        for (Relation relation : cell.getRelations()) {
            marks.add(new RelationClassifier(relation, language));
        }
        return marks;
    }

    @Override
    public String getCellText(int row, int column) {
        MatrixCell cell = model.getValueAt(row, column);
        if (cell == null) {
            return "";
        }
        return cell.relations().map(Relation::getName).distinct().collect(Collectors.joining(", "));
    }

    /**
     * A row or column head; each head has its own icon.
     */
    private static class HeadClassifier implements Classifier {

        private final String id;
        private final Function<DrawableIconFactory, Icon> icon;

        HeadClassifier(String id, Function<DrawableIconFactory, Icon> icon) {
            this.id = id;
            this.icon = icon;
        }

        @Override
        public String getID() {
            return id;
        }
    }

    /**
     * A relation mark; relations with the same icon share an ID.
     */
    private static class RelationClassifier implements Classifier {

        private final Relation relation;
        private final String id;

        RelationClassifier(Relation relation, MTLanguage language) {
            this.relation = relation;
            this.id = "relation:" + relation.getType().name() + ":" + relation.getIconReference(language);
        }

        @Override
        public String getID() {
            return id;
        }
    }
}
