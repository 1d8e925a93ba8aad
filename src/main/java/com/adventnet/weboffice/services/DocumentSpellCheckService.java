/*
 * Handles a spell-check request: it decodes the submitted text, strips image tags with
 * removeImages, checks the words against an en_US dictionary read from a zip file, and stores each
 * misspelling with its suggestions as a JSON-style array string in the request attribute
 * spellCheck_suggestions. Every word and suggestion written passes through escapeJson. On success
 * the success forward is returned; any exception is logged and null is returned instead.
 */
package com.adventnet.weboffice.services;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.weboffice.util.SpellCheckUtil;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerSynchronized;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dts.spell.SpellChecker;
import org.dts.spell.dictionary.OpenOfficeSpellDictionary;
import org.dts.spell.dictionary.SpellDictionary;

public class DocumentSpellCheckService {

//  Logger object for logging
  private static Logger logger = Logger.getLogger("spell checker -->>documentspellcheckservice");
	
/**
 * Executes the Document Spell Checker 
 *  
 * @param  actionMap
 *         ActionMapping Object
 * @param  actionForm
 *         ActionForm Object
 * @param  httpReq
 *         Standard Servlet Request
 * @param  httpRes
 *         Standard Servlet Response
 *         
 * @return ActionForward
 *         the "success" forward, or null on failure
 */
    public ActionForward execute(ActionMapping actionMap, ActionForm actionForm
                                           , HttpServletRequest httpReq
                                           , HttpServletResponse httpRes)
                                             throws Exception
    {
          
      try {
        logger.log(Level.FINE, "Spell Checker Called ");
        
		String publicEditor = httpReq.getParameter("publicEditor");
		Long userId = null;
		
		// Only the exact value public skips the credential lookup; null or any other value needs a
		// current user credential, and an exception there ends the request in the outer catch.
		if(publicEditor != null && publicEditor.equals("public")) {
			logger.log(Level.FINE, "PublicEditor: {0}", publicEditor);
		} else {
			Credential userCredential = AuthUtil.getUserCredential();
			long accountId = userCredential.getAccountId();
			userId = new Long(accountId);
		}
                
        httpReq.setCharacterEncoding("UTF-8");
        String content = httpReq.getParameter("SPELL_CHECK_DOCUMENT_CONTENT");
        
        if(content != null) {
        	content = content.trim();
        }    
        // If the parameter was absent, content is still null here and decoding throws, so the
        // request returns null through the outer catch.
        content=URLDecoder.decode(content);
        content = removeImages(content); // strip image tags before checking
       
	     	 // The path is relative to the working directory, one level up, then dict/en_US.zip;
	     	 // the zip is closed when this try block ends.
	     	 String dictFile = ".."+File.separator+"dict"+File.separator+"en_US.zip";
		     try (ZipFile dictZip = new ZipFile(dictFile)) {
		     SpellDictionary dict = new OpenOfficeSpellDictionary(dictZip, false);
		     synchronized (dict) {
		    try(LoadbalancerSynchronized lbs = new LoadbalancerSynchronized()){
		    SpellChecker spellCheck=new SpellChecker(dict);  
		    SpellCheckUtil sp=new SpellCheckUtil(dict);
		    ArrayList words = sp.filterWords(content);
		    ArrayList badWords = sp.spellCheck(words);
		    int bsize = badWords.size();
  		    ArrayList al = new ArrayList();
		    for(int i=0;i<bsize;i++){
			   // Each entry of badWords is itself a list whose first element is the misspelled
			   // word; the token nbsp is never reported.
			   ArrayList errorWord = (ArrayList)badWords.get(i);
			   String errorString = (String)errorWord.get(0);
			   if(!"nbsp".equals(errorString)){
				  al.add(errorString);
			   }
		    }

		       String dictLanguage = "en-US"; // No I18N
		       String ZOHO_DICTIONARY_LANGUAGE = "[\"ZOHO_DICTIONARY_LANGUAGE\",[\"" + dictLanguage + "\"]],"; // No I18N
		       String finalString = "";  // No I18N

			   // The result always starts with the language entry and its trailing comma, so the
			   // substring call at the end always has a comma to remove, even with no
			   // misspellings.
			   finalString = ZOHO_DICTIONARY_LANGUAGE;
		       int alSiz = al.size();
		       for(int i=0;i<alSiz;i++) {
			   String errorToken = (String)al.get(i);

			   List suggestion = null;
			   try{
			   suggestion = dict.getSuggestions(errorToken);
			   }
			   catch(Exception cme){
				   logger.log(Level.INFO,"Concurrent Modification Exception : {0}",cme);
				   // Any exception from the dictionary skips this word, leaving it out of the
				   // output instead of failing the request.
				   continue;
			   }
			   if(suggestion!=null){
			   int len = suggestion.size();
			   StringBuilder sugString = new StringBuilder("");
			   for(int cntr=0;cntr<len;cntr++)
			   {
			   sugString.append("\"");
			   sugString.append(escapeJson(suggestion.get(cntr).toString()));
			   sugString.append("\"");
			   sugString.append(",");
			   }
			   int sugStrlen = sugString.length();
			   // A word with an empty suggestion list is not written at all. Example: for teh with
			   // suggestions the and ten, this builds ["the","ten"] and appends
			   // ["teh",["the","ten"]], to finalString.
			   if(sugStrlen>0)
			   {
			   sugString.setLength(sugString.length() - 1);
			   sugString.insert(0,"[");
			   sugString.append("]");
			   finalString += "[\"" + escapeJson(errorToken) + "\"," + sugString + "],";
			   }
			   }
			   
		       }  		
		Boolean isNewEditor = Boolean.FALSE;
		String newEditor = httpReq.getParameter("NEW_EDITOR");
		// parseBoolean gives true only for true in any letter case; a missing parameter gives
		// false.
		isNewEditor = Boolean.parseBoolean(newEditor);
		finalString = finalString.substring(0, finalString.length() - 1);
		finalString = "[" + finalString + "]";     	 
		httpReq.setAttribute("spellCheck_suggestions",finalString);
		httpReq.setAttribute("newEditor", isNewEditor);
		 }
	     return actionMap.findForward("success"); // No I18N
	     }
	     }
      }
     catch(Exception exp)
     {
        logger.log(Level.INFO, "Exception :{0}", exp);
        exp.printStackTrace();
     } 
     return null;
    }
    
    private static String escapeJson(String value)
    {
    	StringBuilder sb = new StringBuilder(value.length());
    	for (int i = 0; i < value.length(); i++) {
    		char c = value.charAt(i);
    		if (c == '"' || c == '\\') {
    			sb.append('\\').append(c);
    		} else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\'' || c == '\u2028' || c == '\u2029') {
    			sb.append(String.format("\\u%04x", (int) c)); // No I18N
    		} else {
    			sb.append(c);
    		}
    	}
    	return sb.toString();
    }

    private String removeImages(String contentStr) throws Exception
    {
    	// removes every <img ...> tag from the content
    	String strToCheck = "<img";
    	// Matching is case-sensitive, so <IMG tags stay in the text. Example: a<img src=x>b
    	// becomes ab; after each removal the search restarts at the same index because the
    	// following text has shifted into it, so adjacent tags are removed too.
    	if(contentStr.indexOf(strToCheck) > -1)
    	{
    		StringBuffer contentBuffer = new StringBuffer(contentStr);
    		for(int imageTagStartIndex = contentBuffer.indexOf(strToCheck); imageTagStartIndex > -1; imageTagStartIndex = contentBuffer.indexOf(strToCheck, imageTagStartIndex)){
    			int imageTagEndIndex = contentBuffer.indexOf(">",imageTagStartIndex);
    			if(imageTagEndIndex < 0) {
    				// unclosed tag: drop the rest of the content
    				contentBuffer.setLength(imageTagStartIndex);
    				break;
    			}
    			contentBuffer.replace(imageTagStartIndex, imageTagEndIndex + 1, "");
    		}
    		contentStr = contentBuffer.toString();
    	}
    	return contentStr;
    	
    }

}
