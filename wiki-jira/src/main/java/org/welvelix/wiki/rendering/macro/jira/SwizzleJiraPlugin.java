package org.welvelix.wiki.rendering.macro.jira;

import java.net.MalformedURLException;

import org.codehaus.swizzle.jira.Issue;
import org.codehaus.swizzle.jira.Jira;
import org.codehaus.swizzle.jira.JiraRss;

/**
 * This class is used to do some preparing operation for the jira issue
 * 
 */
public class SwizzleJiraPlugin
{
   
   /**
    * Returns a new client per call; a malformed service URL throws MalformedURLException.
    */
   public Jira getJira(String urlToXMLRPCService) throws MalformedURLException
   {
      return new Jira(urlToXMLRPCService);
   }

   /**
    * Builds a new JiraRss on every call; any construction failure propagates to the caller.
    */
   public JiraRss getJiraRss(String url) throws Exception 
   {
      return new JiraRss(url);
   }

   public Issue createIssue()
   {
      return new Issue();
   }

}
