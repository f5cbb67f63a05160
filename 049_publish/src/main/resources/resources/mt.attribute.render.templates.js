/* Templates of the attribute renderers script. Each template stands between two equal markers; the
   bodies of the web widgets' renderers go in at the SET markers. */
/*$MAIN_OBJECT$*/
var mtAttributeRenderers = {
	/*$SET_RENDERERS$*/
};
/*$MAIN_OBJECT$*/
/*$CELL_CANVAS$*/{
	cell: function (element, value, language) {
/*$SET_CELL_BODY$*/
	},
	canvas: function (element, value, language) {
/*$SET_CANVAS_BODY$*/
	}
}/*$CELL_CANVAS$*/
/*$CELL_WINDOW$*/{
	cell: function (element, value, language) {
/*$SET_CELL_BODY$*/
	},
	window: function (element, value, language) {
/*$SET_WINDOW_BODY$*/
	}
}/*$CELL_WINDOW$*/
/*$CANVAS$*/{
	canvas: function (element, value, language) {
/*$SET_BODY$*/
	}
}/*$CANVAS$*/
/*$WINDOW$*/{
	window: function (element, value, language) {
/*$SET_BODY$*/
	}
}/*$WINDOW$*/
/*$CELL$*/{
	cell: function (element, value, language) {
/*$SET_BODY$*/
	}
}/*$CELL$*/
