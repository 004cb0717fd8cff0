package io.taltenor.customer.domain.externalaccount;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Each constant needs a case in mapAccountLabel and a registered manager.
 */
@Schema(description = "Identifies the type of external account")
public enum ExternalAccountType {
    @Hidden // NFDEMO is hidden from the API documentation
    NFDEMO,
    JFROG,
    QUAY_IO
}
