package macromedia.sequelink;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Driver-wide properties, read once from the resource SequeLink.properties beside this class when
 * the application ships one (e.g. OEMID); empty otherwise.
 */
public class SequeLinkProperties extends Properties {

	private static SequeLinkProperties instance;

	public static synchronized SequeLinkProperties getInstance() {

		if(instance==null) {

			instance=new SequeLinkProperties();

			try (InputStream in=SequeLinkProperties.class.getResourceAsStream("SequeLink.properties")) {

				if(in!=null) instance.load(in);

			} catch (IOException e) {

				throw new IllegalStateException(e);

			}

		}

		return instance;

	}

}
