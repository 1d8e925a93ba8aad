/*
 * Uploads one migration zip file to the cloud import endpoint and returns the import id the server
 * assigns. uploadZipFile reads the target data center, portal name and credential from the core
 * config. It picks the import module from the license type and the MSP_OP_TO_OD settings that
 * ZipDataUtil reads, then sends the file through OPtoODMigrationUtil with an access token. Any
 * reply that yields no id is recorded as a failure for that file and raised as an exception.
 */
package com.calvodex.servicedesk.optood.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthOpOdMigUtil;
import com.calvodex.servicedesk.optood.form.OPtoODCoreConfig;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UploadUtil {


    private static UploadUtil instance = null;
    /**
     * Parent of the working directory, with a trailing separator; zip files are read from
     * Conversion/Zip_Files under it.
     */
    private static final String ROOT_DIR = System.getProperty("user.dir") + File.separator + ".." + File.separator;
    private static final Logger LOGGER = Logger.getLogger(UploadUtil.class.getName());

    private UploadUtil(){

    }

    /**
     * Lazily creates the shared instance on first call; the instance itself holds no fields, so
     * all calls share only the static settings.
     */
    public static UploadUtil getInstance()
    {
        if(instance == null)
        {
            instance  = new UploadUtil();
        }
        return instance;
    }
    
    public Long uploadZipFile(String fileName) throws Exception{

        Long id=null;
        OPtoODCoreConfig coreConfig = EntityMetaDataHandler.getCoreConfig();
        String ondemandUrl = SdpODUrlUtil.getInstance().getDomainUrlForOdDc(coreConfig.getCloudDataCenter())+"/app/"+coreConfig.getCloudPortalName();
        String url = ondemandUrl+"/api/v3/imports/_uploads";
        String import_data = "{\"import\": {\"mode\": \"MIGRATION\",\"module\": \"SDPOP\"}}";
        String filePath=ROOT_DIR+"Conversion"+File.separator+"Zip_Files"+File.separator+fileName;
        // Defaults to true, so an MSP license uses the SDPMSPOP module unless skipAccountCheck is
        // set and mspMigration is not "true"; for example, skipAccountCheck "true" with
        // mspMigration "false" keeps the plain SDPOP module.
        boolean isMSPMigration = true;
        if(ServiceDeskUtil.isMSPLicense()){
            if (ZipDataUtil.getInstance().skipAccountCheck()){
                isMSPMigration = ZipDataUtil.getInstance().isMSPMigration();
            }
            if (isMSPMigration){
                import_data = "{\"import\": {\"mode\": \"MIGRATION\",\"module\": \"SDPMSPOP\"}}";
            }
        }
        String accessToken = OauthOpOdMigUtil.getInstance().getAccessTokenValue(coreConfig.getCredentialID());
        JSONObject output = OPtoODMigrationUtil.getInstance().getResponseJSON(url, import_data, accessToken, "POST", filePath, true);
        if(output != null)
        {
            JSONObject response_status = output.getJSONObject("response_status");
            if("success".equals(response_status.get("status").toString()) && output.has("import"))
            {
                JSONObject migrationJSON=output.getJSONObject("import");
                id = migrationJSON.getLong("id");
            }

        }
        // A null id covers a null reply, a non-success status and a reply without "import". The
        // message falls back to CONNECTION_ISSUE unless the reply carries a first response_status
        // message, and the failure is stored against fileName before the exception is thrown.
        if(id == null) {
            LOGGER.log(Level.INFO, "Unexpected response from OD==>{0}", output);
            String exceptionMessage = "CONNECTION_ISSUE";
            if(output != null && output.has("response_status") && output.getJSONObject("response_status").has("messages")) {
                exceptionMessage = output.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).optString("message");
            }
            EntityMetaDataHandler.getInstance().addFailureDetails(fileName, exceptionMessage);
            throw new Exception("Error in zip uploading");
        }        
        return id;
    }


}
