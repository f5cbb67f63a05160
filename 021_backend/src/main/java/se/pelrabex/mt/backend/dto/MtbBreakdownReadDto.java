package se.pelrabex.mt.backend.dto;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.UUID;

/**
 * Lightweight transport object representing a breakdown in read operations.
 *
 * <p>This DTO provides minimal nested references for symbol and edge
 * relationships instead of full objects.</p>
 */
@JsonInclude(NON_NULL)
@JsonFilter("inputFieldFilter")
public class MtbBreakdownReadDto {

	/** Breakdown ID. */
	private UUID uuid;

	/** Related symbol - optional. */
	private MtbBreakdownSymbolReadDto symbol;

	/** Related edge - optional. */
	private MtbBreakdownEdgeReadDto edge;

	/**
	 * Gets the breakdown UUID.
	 *
	 * @return breakdown UUID
	 */
	public UUID getUuid() {
		// The class-level NON_NULL drops this key from the output when uuid is null, rather than
		// writing null. The inputFieldFilter id must be registered with the ObjectMapper's filter
		// provider, or Jackson by default fails when serializing this class.
		return uuid;
	}

	/**
	 * Sets the breakdown UUID.
	 *
	 * @param uuid breakdown UUID
	 */
	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	/**
	 * Gets the associated symbol.
	 *
	 * @return breakdown symbol
	 */
	public MtbBreakdownSymbolReadDto getSymbol() {
		// Symbol and edge are each optional. When either is null its key is left out of the JSON
		// entirely.
		return symbol;
	}

	/**
	 * Sets the associated symbol.
	 *
	 * @param symbol breakdown symbol
	 */
	public void setSymbol(MtbBreakdownSymbolReadDto symbol) {
		this.symbol = symbol;
	}

	/**
	 * Gets the associated edge.
	 *
	 * @return breakdown edge
	 */
	public MtbBreakdownEdgeReadDto getEdge() {
		return edge;
	}

	/**
	 * Sets the associated edge.
	 *
	 * @param edge breakdown edge
	 */
	public void setEdge(MtbBreakdownEdgeReadDto edge) {
		this.edge = edge;
	}

	/**
	 * Minimal symbol reference in breakdown.
	 */
	@JsonInclude(NON_NULL)
	public static class MtbBreakdownSymbolReadDto {

		/** Symbol ID. */
		private UUID uuid;

		/** Symbol version. */
		private Integer version;

		/**
		 * Gets the symbol UUID.
		 *
		 * @return symbol UUID
		 */
		public UUID getUuid() {
			// The nested reference classes carry NON_NULL but not the filter annotation, so the
			// inputFieldFilter is not applied to their properties.
			return uuid;
		}

		/**
		 * Sets the symbol UUID.
		 *
		 * @param uuid symbol UUID
		 */
		public void setUuid(UUID uuid) {
			this.uuid = uuid;
		}

		/**
		 * Gets the symbol version.
		 *
		 * @return symbol version
		 */
		public Integer getVersion() {
			// Integer rather than int, so an unknown version stays null and is left out instead of
			// being serialized as 0.
			return version;
		}

		/**
		 * Sets the symbol version.
		 *
		 * @param version symbol version
		 */
		public void setVersion(Integer version) {
			this.version = version;
		}

	}

	/**
	 * Minimal edge reference in breakdown.
	 */
	@JsonInclude(NON_NULL)
	public static class MtbBreakdownEdgeReadDto {

		/** Edge ID. */
		private UUID uuid;

		/** Edge model info. */
		private MtbBreakdownModelReadDto model;

		/**
		 * Gets the edge UUID.
		 *
		 * @return edge UUID
		 */
		public UUID getUuid() {
			return uuid;
		}

		/**
		 * Sets the edge UUID.
		 *
		 * @param uuid edge UUID
		 */
		public void setUuid(UUID uuid) {
			this.uuid = uuid;
		}

		/**
		 * Gets the edge model information.
		 *
		 * @return edge model information
		 */
		public MtbBreakdownModelReadDto getModel() {
			return model;
		}

		/**
		 * Sets the edge model information.
		 *
		 * @param model edge model information
		 */
		public void setModel(MtbBreakdownModelReadDto model) {
			this.model = model;
		}

		/**
		 * Minimal model reference in edge context.
		 */
		@JsonInclude(NON_NULL)
		public static class MtbBreakdownModelReadDto {

			/** Model ID. */
			private UUID uuid;

			/** Model version. */
			private Integer version;

			/**
			 * Gets the model UUID.
			 *
			 * @return model UUID
			 */
			public UUID getUuid() {
				return uuid;
			}

			/**
			 * Sets the model UUID.
			 *
			 * @param uuid model UUID
			 */
			public void setUuid(UUID uuid) {
				this.uuid = uuid;
			}

			/**
			 * Gets the model version.
			 *
			 * @return model version
			 */
			public Integer getVersion() {
				return version;
			}

			/**
			 * Sets the model version.
			 *
			 * @param version model version
			 */
			public void setVersion(Integer version) {
				this.version = version;
			}

		}
	}

}
