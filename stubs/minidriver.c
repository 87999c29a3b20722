/*
 * Stand-in for the CNS card's Windows minidriver, which registers the card's certificates in the
 * system store: a plain library with the two calls that Minidriver binds, each reporting success.
 */
#include <stdio.h>

int RegisterCertificates(void)
{
	puts("minidriver stand-in: RegisterCertificates");
	return 0;
}

int UnregisterCertificates(void)
{
	puts("minidriver stand-in: UnregisterCertificates");
	return 0;
}
