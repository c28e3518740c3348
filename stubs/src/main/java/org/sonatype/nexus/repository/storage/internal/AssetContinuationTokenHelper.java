/* Stand-in for the host's (Nexus) continuation token helper: a browse token encodes the asset's id,
   which resumes paging after it. */
package org.sonatype.nexus.repository.storage.internal;

import javax.inject.Named;
import javax.inject.Singleton;

import com.google.common.io.BaseEncoding;
import org.sonatype.nexus.common.entity.EntityHelper;
import org.sonatype.nexus.repository.storage.Asset;

import static java.nio.charset.StandardCharsets.UTF_8;

@Named
@Singleton
public class AssetContinuationTokenHelper
{
  public String getTokenFromId(final Asset asset) {
    return BaseEncoding.base64Url().omitPadding().encode(EntityHelper.id(asset).getValue().getBytes(UTF_8));
  }

  public String getIdFromToken(final String token) {
    return new String(BaseEncoding.base64Url().decode(token), UTF_8);
  }
}
