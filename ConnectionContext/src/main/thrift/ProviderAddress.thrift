namespace java RenleVia.ProviderAddress

struct ProviderAddress {
  1: string url
}
