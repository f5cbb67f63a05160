/*
 * Accepts an uploaded .bmt file as multipart form data and streams back a processed copy whose
 * name carries a -clean suffix. The request is checked first. The processing itself is deferred
 * into a StreamingOutput that runs only when the response body is written. So the upload stream is
 * read at that point, and parse or transform failures arise during writing rather than as an early
 * error status.
 */
package se.pelrabex.laundromat.web.api.services;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.Stateless;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.xml.sax.SAXException;

import se.pelrabex.mt.export.tumbler.ExportTumbler;

@Path("laundromat")
@Stateless
public class LaundromatResource {

    @POST
    @Produces("application/octet-stream")
    @Consumes("multipart/form-data")
    public Response createRelease(@FormDataParam("file") final InputStream inputStream,
            @FormDataParam("file") FormDataContentDisposition fileDetail,
            @Context UriInfo uriInfo
    ) throws IOException {
        // The file part and its disposition header must both be present, or the request is
        // rejected as invalid form data.
        if (inputStream != null && fileDetail != null) {
            String fileName = fileDetail.getFileName();
            if (fileName == null || !fileName.endsWith(".bmt")) {
                return Response.status(Response.Status.BAD_REQUEST).entity("Invalid file type. Only 2c8 export files (.bmt) are allowed").build();
            }
            // Replaces the final extension, so report.bmt becomes report-clean.bmt; lastIndexOf
            // always finds a dot because the name ends in .bmt.
            fileName = fileName.substring(0, fileName.lastIndexOf(".")) + "-clean.bmt";
            StreamingOutput fileStream = new StreamingOutput() {
                @Override
                public void write(OutputStream output) throws IOException, WebApplicationException {
                    try {
                        ExportTumbler exportTumbler = new ExportTumbler();
                        // Reads the upload and writes the processed result straight into the
                        // response stream.
                        exportTumbler.tumble(inputStream, output);
                        output.flush();
                        output.close();

                    } catch (ParserConfigurationException | SAXException | TransformerException ex) {
                        Logger.getLogger(LaundromatResource.class.getName()).log(Level.SEVERE, null, ex);
                        // Checked parser and transformer errors are wrapped so they can leave
                        // write, which declares only IOException and WebApplicationException.
                        throw new WebApplicationException(ex);
                    }
                }
            };
            return Response
                    .ok(fileStream)
                    .header("Content-Disposition", String.format("attachment; filename=\"%s\"", fileName))
                    .build();
        } else {
            return Response.status(Response.Status.BAD_REQUEST).entity("Invalid form data").build();
        }
    }
}
