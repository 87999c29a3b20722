/*
 * Stand-in for the CNS card's PKCS#11 module, for tests and the card manager's start on a machine
 * without the card: SoftHSM2 does the PKCS#11 work, and this shim adds CKM_ECDSA_SHA256 (0x1044),
 * which SoftHSM2 2.6.1 lacks. C_SignInit with CKM_ECDSA_SHA256 starts CKM_ECDSA for that session,
 * and C_Sign on such a session hashes the data with SHA-256 and signs the digest. Every other C_
 * function is SoftHSM2's own, reached through the library this one is linked against.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <stddef.h>

typedef unsigned long CK_ULONG;
typedef CK_ULONG CK_RV;
typedef CK_ULONG CK_SESSION_HANDLE;
typedef CK_ULONG CK_OBJECT_HANDLE;
typedef struct { CK_ULONG mechanism; void *pParameter; CK_ULONG ulParameterLen; } CK_MECHANISM;

#define CKR_OK 0UL
#define CKR_BUFFER_TOO_SMALL 0x150UL
#define CKM_ECDSA 0x1041UL
#define CKM_ECDSA_SHA256 0x1044UL
#define MAX_HASHING 64

unsigned char *SHA256(const unsigned char *data, size_t len, unsigned char *digest);

/* sessions whose signing operation was started with CKM_ECDSA_SHA256 */
static CK_SESSION_HANDLE hashing[MAX_HASHING];
static int nhashing;

static int find(CK_SESSION_HANDLE h)
{
	for (int i = 0; i < nhashing; i++)
		if (hashing[i] == h)
			return i;
	return -1;
}

static void forget(CK_SESSION_HANDLE h)
{
	int i = find(h);
	if (i >= 0)
		hashing[i] = hashing[--nhashing];
}

CK_RV C_SignInit(CK_SESSION_HANDLE h, CK_MECHANISM *mech, CK_OBJECT_HANDLE key)
{
	CK_RV (*next)(CK_SESSION_HANDLE, CK_MECHANISM *, CK_OBJECT_HANDLE) = dlsym(RTLD_NEXT, "C_SignInit");
	forget(h);
	if (mech == NULL || mech->mechanism != CKM_ECDSA_SHA256)
		return next(h, mech, key);
	CK_MECHANISM ecdsa = { CKM_ECDSA, NULL, 0 };
	CK_RV rv = next(h, &ecdsa, key);
	if (rv == CKR_OK && nhashing < MAX_HASHING)
		hashing[nhashing++] = h;
	return rv;
}

CK_RV C_Sign(CK_SESSION_HANDLE h, unsigned char *data, CK_ULONG len, unsigned char *sig, CK_ULONG *siglen)
{
	CK_RV (*next)(CK_SESSION_HANDLE, unsigned char *, CK_ULONG, unsigned char *, CK_ULONG *) = dlsym(RTLD_NEXT, "C_Sign");
	if (find(h) < 0)
		return next(h, data, len, sig, siglen);
	unsigned char digest[32];
	SHA256(data, len, digest);
	CK_RV rv = next(h, digest, sizeof digest, sig, siglen);
	/* a NULL output or a short buffer only asks the length: the operation goes on */
	if (sig != NULL && rv != CKR_BUFFER_TOO_SMALL)
		forget(h);
	return rv;
}
