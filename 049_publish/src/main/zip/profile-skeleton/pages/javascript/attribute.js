/* Shows field values on the pages of a published HTML site with the renderers of the web widgets
   (mt.attribute.renderers.js): the renderer of a field type is a function, or an object with a
   cell, canvas or window function. */
var mtAttribute = {
    renderer: function (typeUUID) {
        var renderer = typeof mtAttributeRenderers === 'undefined' ? null : mtAttributeRenderers[typeUUID];
        if (renderer && typeof renderer !== 'function') {
            renderer = renderer.cell || renderer.canvas || renderer.window;
        }
        return renderer || null;
    },
    render: function (typeUUID, element, value, language) {
        var renderer = mtAttribute.renderer(typeUUID);
        if (renderer) {
            renderer(element, value, language);
        } else {
            element.textContent = value;
        }
    }
};
