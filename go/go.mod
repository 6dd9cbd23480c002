module dk.dravoto.deltasync/go

go 1.19
