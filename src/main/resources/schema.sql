-- Tables of the service, applied at every start by the Spring SQL init, so every statement can run again.
-- Table = entity class name, column = property name, both quoted camelCase. deletedAt is epoch
-- milliseconds with 0 for "not deleted", and createdAt/updatedAt are filled by the database.

CREATE TABLE IF NOT EXISTS "Customer" (
    "id"        uuid PRIMARY KEY,
    "name"      text NOT NULL,
    "notes"     text,
    "createdBy" uuid NOT NULL,
    "createdAt" timestamptz NOT NULL DEFAULT now(),
    "updatedAt" timestamptz NOT NULL DEFAULT now(),
    "deletedBy" uuid,
    "deletedAt" bigint NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS "CustomerProfile" (
    "id"   uuid PRIMARY KEY,
    "name" text NOT NULL UNIQUE
);

-- one row per CustomerProfileService.CustomerProfileType with the same id, names in lower case
INSERT INTO "CustomerProfile" ("id", "name") VALUES
    ('62e1fce1-446c-4493-937e-382056193e1c', 'enterprise-parent-billing'),
    ('55a4b764-7fd3-4f9b-a39d-ef7329f27f6c', 'frontdoor'),
    ('c459573f-489a-4d30-a241-936ccf17aba0', 'on-prem'),
    ('5ff45e66-f7d7-4104-8ee5-8de91bc6222e', 'customer-connect')
ON CONFLICT DO NOTHING;

CREATE TABLE IF NOT EXISTS "CustomerProfileAssignment" (
    "id"                uuid PRIMARY KEY,
    "customerId"        uuid NOT NULL,
    "customerProfileId" uuid NOT NULL,
    "createdBy"         uuid NOT NULL,
    "createdAt"         timestamptz NOT NULL DEFAULT now(),
    "updatedAt"         timestamptz NOT NULL DEFAULT now(),
    "deletedBy"         uuid,
    "deletedAt"         bigint NOT NULL DEFAULT 0
);

-- a profile is enabled on a customer at most once at a time
CREATE UNIQUE INDEX IF NOT EXISTS "CustomerProfileAssignment_live"
    ON "CustomerProfileAssignment" ("customerId", "customerProfileId") WHERE "deletedAt" = 0;

CREATE TABLE IF NOT EXISTS "CustomerResourceAssignment" (
    "id"           uuid PRIMARY KEY,
    "customerId"   uuid NOT NULL,
    "resourceType" text NOT NULL,
    "resourceId"   uuid NOT NULL,
    "notes"        text NOT NULL,
    "startAt"      timestamptz NOT NULL,
    "endAt"        timestamptz,
    "createdBy"    uuid NOT NULL,
    "createdAt"    timestamptz NOT NULL DEFAULT now(),
    "updatedAt"    timestamptz NOT NULL DEFAULT now(),
    "deletedBy"    uuid,
    "deletedAt"    bigint NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS "Signup" (
    "id"             uuid PRIMARY KEY,
    "label"          text NOT NULL,
    "adminEmail"     text NOT NULL,
    "customerId"     uuid,
    "networkGroupId" uuid,
    "processId"      uuid,
    "createdBy"      uuid NOT NULL,
    "createdAt"      timestamptz NOT NULL DEFAULT now(),
    "deletedAt"      bigint NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS "SoftwareAccess" (
    "id"        uuid PRIMARY KEY,
    "name"      text NOT NULL,
    "createdBy" uuid NOT NULL,
    "createdAt" timestamptz NOT NULL DEFAULT now(),
    "updatedAt" timestamptz NOT NULL DEFAULT now(),
    "deletedBy" uuid,
    "deletedAt" bigint NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS "ExternalAccount" (
    "id"               uuid PRIMARY KEY,
    "softwareAccessId" uuid NOT NULL,
    "accountType"      text NOT NULL,
    "accountName"      text,
    "storedSecretId"   uuid,
    "createdBy"        uuid NOT NULL,
    "createdAt"        timestamptz NOT NULL DEFAULT now(),
    "updatedAt"        timestamptz NOT NULL DEFAULT now(),
    "deletedBy"        uuid,
    "deletedAt"        bigint NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS "SystemNote" (
    "id"                    uuid PRIMARY KEY,
    "traceId"               text,
    "resourceType"          text NOT NULL,
    "resourceId"            uuid NOT NULL,
    "note"                  text NOT NULL,
    "triggeredByIdentityId" uuid,
    "createdAt"             timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS "UnassignedNetworkGroup" (
    "id"             uuid PRIMARY KEY,
    "networkId"      uuid NOT NULL,
    "networkGroupId" uuid NOT NULL,
    "createdBy"      uuid NOT NULL,
    "assignedTo"     uuid,
    "createdAt"      timestamptz NOT NULL DEFAULT now(),
    "updatedAt"      timestamptz NOT NULL DEFAULT now(),
    "deletedBy"      uuid,
    "deletedAt"      bigint NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS "Execution" (
    "id"                   uuid PRIMARY KEY,
    "name"                 text NOT NULL,
    "description"          text NOT NULL,
    "customerId"           uuid,
    "resourceType"         text NOT NULL,
    "resourceId"           uuid,
    "processId"            uuid,
    "traceId"              text NOT NULL,
    "startedAt"            timestamptz NOT NULL,
    "finishedAt"           timestamptz,
    "initiatingIdentityId" uuid,
    "status"               text
);
