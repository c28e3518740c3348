/*
 * Serializes a Configuration into an XML document with root element clmConfiguration, two-space
 * indentation and "\n" line endings. Both public write overloads set up an MXSerializer the same
 * way and hand off to writeConfiguration. That method writes version and clmServerUrl only when
 * they are non-null, then one additionalConfiguration element per property through writeCProperty.
 * For example, version 1.0.0 plus a property named a with value b gives
 * <clmConfiguration><version>1.0.0</version><additionalConfiguration
 * name="a">b</additionalConfiguration></clmConfiguration>. The stream overload encodes bytes with
 * the model encoding, while the writer overload only declares that encoding in the prolog.
 */
package com.telralix.nexus.clm.config.io.xpp3;

import com.telralix.nexus.clm.config.CProperty;
import com.telralix.nexus.clm.config.Configuration;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Iterator;

import org.codehaus.plexus.util.xml.pull.MXSerializer;
import org.codehaus.plexus.util.xml.pull.XmlSerializer;

/**
 * Writes the CLM {@link Configuration} model as XML.
 */
public class NexusCLMXpp3Writer
{
    //--------------------------/
    //- Class/Member Variables -/
    //--------------------------/

    /**
     * Namespace used for all written elements (none).
     */
    private static final String NAMESPACE = null;

    //-----------/
    //- Methods -/
    //-----------/

    /**
     * Writes the configuration to the given writer.
     */
    public void write( Writer writer, Configuration configuration )
        throws IOException
    {
        XmlSerializer serializer = new MXSerializer();
        // These are the standard XmlPull property names for indentation and line separator, so
        // nested elements come out on separate indented lines.
        serializer.setProperty("http://xmlpull.org/v1/doc/properties.html#serializer-indentation",  "  ");
        serializer.setProperty("http://xmlpull.org/v1/doc/properties.html#serializer-line-separator", "\n");
        serializer.setOutput( writer );
        // Declares the model encoding in the prolog; passing null for standalone leaves that
        // attribute out.
        serializer.startDocument( configuration.getModelEncoding(), null );
        writeConfiguration( configuration, "clmConfiguration", serializer );
        serializer.endDocument();
    }

    /**
     * Writes the configuration to the given stream, using the model encoding.
     */
    public void write( OutputStream stream, Configuration configuration )
        throws IOException
    {
        XmlSerializer serializer = new MXSerializer();
        serializer.setProperty("http://xmlpull.org/v1/doc/properties.html#serializer-indentation",  "  ");
        serializer.setProperty("http://xmlpull.org/v1/doc/properties.html#serializer-line-separator", "\n");
        // Unlike the Writer overload, this one makes the serializer encode characters itself with
        // the model encoding, default UTF-8.
        serializer.setOutput( stream, configuration.getModelEncoding() );
        serializer.startDocument( configuration.getModelEncoding(), null );
        writeConfiguration( configuration, "clmConfiguration", serializer );
        serializer.endDocument();
    }

    /**
     * Writes a property as an element with a name attribute and the value as text.
     */
    private void writeCProperty( CProperty cProperty, String tagName, XmlSerializer serializer )
        throws IOException
    {
        serializer.startTag(NAMESPACE, tagName);

        // The name attribute is left out when the property has no name.
        if ( cProperty.getName() != null )
        {
            serializer.attribute(NAMESPACE, "name", cProperty.getName());
        }

        serializer.text( cProperty.getValue() );

        serializer.endTag(NAMESPACE, tagName);
    }

    /**
     * Writes the configuration element and its children.
     */
    private void writeConfiguration( Configuration configuration, String tagName, XmlSerializer serializer )
        throws IOException
    {
        serializer.startTag(NAMESPACE, tagName);
    
        if ( configuration.getVersion() != null )
        {
            // startTag and text return the serializer, which lets the whole element be written in
            // one chained call.
            serializer.startTag( NAMESPACE, "version" ).text(configuration.getVersion() ).endTag( NAMESPACE, "version" );
        }
        
        if ( configuration.getClmServerUrl() != null)
        {
            serializer.startTag( NAMESPACE, "clmServerUrl" ).text(configuration.getClmServerUrl() ).endTag( NAMESPACE, "clmServerUrl" );
        }

        // An empty list writes no additionalConfiguration elements, only the root element and any
        // present scalars.
        if ( ( configuration.getAdditionalConfiguration() != null ) && ( configuration.getAdditionalConfiguration().size() > 0 ) )
        {
            for ( Iterator iter = configuration.getAdditionalConfiguration().iterator(); iter.hasNext(); )
            {
                CProperty cProperty = (CProperty) iter.next();
                writeCProperty( cProperty, "additionalConfiguration", serializer);
            }
        }
        
        // Closing the root here keeps all child elements nested inside clmConfiguration.
        serializer.endTag(NAMESPACE, tagName);
    }

}
